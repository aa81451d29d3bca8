/*
 * Keeps rendered minis in one static, synchronized map keyed by "docKey:page", so they outlast any
 * one grid until reset. Both get and put wrap the pixels in a fresh JniBitmap, so the cache and
 * its callers never hold the same wrapper object.
 */
package org.velnerix.minipages;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velnerix.jni.JniBitmap;

/**
 * Mini page renders kept in memory by document key and page number, so a page seen again shows
 * its mini without the engine. Holds the last MAX_ENTRIES, dropping the least recently used.
 */
public class MiniPageCache {
    private static final int MAX_ENTRIES = 64;

    /**
     * The true flag orders entries by access, so a get makes a page most recent; after each put
     * removeEldestEntry drops the least recently used once the map passes 64, e.g. the 65th
     * distinct page evicts the oldest.
     */
    private static final Map<String, JniBitmap> minis = new LinkedHashMap<String, JniBitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JniBitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    /** A view of the cached pixels (closing it leaves the cache alone), or null. */
    public static synchronized JniBitmap get(String docKey, int page) {
        final JniBitmap b = minis.get(docKey + ":" + page);
        // The duplicated buffer shares the pixels but keeps its own position, so a caller reading
        // or rewinding it leaves the cached buffer's position untouched.
        return b == null ? null : new JniBitmap(b.getBuffer().duplicate(), b.getWidth(), b.getHeight());
    }

    public static synchronized void put(String docKey, int page, JniBitmap mini) {
        // Storing a separate wrapper keeps the caller's later position changes off the cached
        // buffer; a repeated key replaces the old entry.
        minis.put(docKey + ":" + page, new JniBitmap(mini.getBuffer().duplicate(), mini.getWidth(), mini.getHeight()));
    }

    public static synchronized void reset() {
        minis.clear();
    }
}
