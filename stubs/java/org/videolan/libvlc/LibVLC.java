// Stand-in for the embedded VLC player (a renderer, not rebuilt): it keeps the player's state and
// sends the events its callers wait for, and decodes nothing.
package org.videolan.libvlc;

import android.view.Surface;

public class LibVLC {
    /** libvlc_MediaPlayerPlaying, the event that hides the loading spinner. */
    public static final int EVENT_PLAYING = 260;

    private static LibVLC instance;
    private boolean playing;
    private String mrl;
    private int volume = 100;
    private float position;
    private Surface surface;
    private IVideoPlayer videoPlayer;

    static synchronized LibVLC getInstance() {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void playMyMRL(String mrl) {
        this.mrl = mrl;
        playing = true;
        EventHandler.getInstance().callHandlers(EVENT_PLAYING);
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.videoPlayer = player;
    }

    public void detachSurface() {
        surface = null;
        videoPlayer = null;
    }
}
