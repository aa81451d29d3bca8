/*
 * Is itself the list of page rects that together cover one dictionary word. It also carries the
 * word, its Entry (key, colour id and note flag) and the vertical and right-to-left flags of the
 * word's text.
 */
package org.velnerix.doc;

import java.util.ArrayList;

import org.velnerix.codec.position.PageDictionaryRect;

/**
 * The rects of one dictionary word on a page (one rect per line it spans), with the word, the
 * dictionary entry it belongs to and the writing direction of its text.
 */
public class DictionaryRects extends ArrayList<PageDictionaryRect> {
    public final Entry position;
    public final String word;
    private final boolean vertical;
    private final boolean rtl;

    /**
     * The list starts empty; the rects are added afterwards through the ArrayList methods.
     */
    public DictionaryRects(Entry position, String word, boolean vertical, boolean rtl) {
        this.position = position;
        this.word = word;
        this.vertical = vertical;
        this.rtl = rtl;
    }

    public boolean isVertical() {
        return vertical;
    }

    public boolean isRtl() {
        return rtl;
    }

    /** A dictionary entry: its key, its highlight colour id, and whether it is a note. */
    public static class Entry {
        public final int color;
        private final String key;
        private final boolean note;

        public Entry(String key, int color, boolean note) {
            this.key = key;
            this.color = color;
            this.note = note;
        }

        public boolean isNote() {
            return note;
        }

        /**
         * Returns the key exactly as it was passed to the constructor.
         */
        public String toKey() {
            return key;
        }
    }
}
