package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory caches of loaded images, keyed by URL.
 */
public class PLBitmapCache {

    /**
     * A cache of an eighth of the memory the app may use, measured in kilobytes.
     */
    public static LruCache<String, Bitmap> buildCache() {
        int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        return new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }
}
