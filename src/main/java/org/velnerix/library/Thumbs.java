/*
 * Builds and empties LruCaches of bitmaps keyed by doc id, measured in bytes.
 */
package org.velnerix.library;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * The in-memory cache of document thumbnails (doc id to bitmap) of one library list, sized in
 * bytes to an eighth of the app's memory.
 */
public class Thumbs {

    public static LruCache<Long, Bitmap> createCache() {
        // For example, 256 MiB of max memory gives a 32 MiB budget; the cap keeps the cast to int
        // from overflowing.
        final int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        return new LruCache<Long, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static void release(LruCache<Long, Bitmap> cache) {
        if (cache != null) {
            cache.evictAll();
        }
    }
}
