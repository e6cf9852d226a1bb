// Stand-in for the embedded VLC player's thumbnail cache.
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();
    private final LruCache<String, Bitmap> cache = new LruCache<>(16);

    public static BitmapCache getInstance() {
        return instance;
    }

    public void clear() {
        // The cache is always empty here.
        cache.evictAll();
    }
}
