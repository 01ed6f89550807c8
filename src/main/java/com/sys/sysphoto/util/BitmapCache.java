/*
 * A process-wide LRU cache of decoded bitmaps, sized to one eighth of the maximum heap.
 */
package com.sys.sysphoto.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存，键为UrlKeyUtils.keyForUrl(url)
 */
public class BitmapCache {

    /**
     * The capacity and sizeOf are both in kilobytes. With a 256 MB heap the limit is 32768 KB, and
     * a 1024x768 ARGB_8888 bitmap counts as 3072 KB.
     */
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static Bitmap get(String key) {
        return cache.get(key);
    }

    public static void put(String key, Bitmap bitmap) {
        // Null keys or bitmaps are dropped here instead of reaching LruCache, which rejects them.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
