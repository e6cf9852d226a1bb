// Stand-in for the embedded VLC player: thrown when the player cannot be made.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
