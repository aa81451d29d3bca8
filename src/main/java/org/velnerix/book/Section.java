/*
 * Names a subject row and offers two helpers: genreOf takes the first genre of a comma list, and
 * isTwoPage defers to LangUtils.
 */
package org.velnerix.book;

import android.database.Cursor;

/**
 * A subject (genre) a book is filed under; one row of the sections table.
 */
public class Section {
    public static final Section[] EMPTY = {};

    public final long id;
    public final String name;

    public Section(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Section(Cursor c) {
        this(c.getLong(c.getColumnIndex("section_id")),
                c.getString(c.getColumnIndex("section_name")));
    }

    /**
     * The first entry of a comma-separated list, trimmed; null when there is none.
     */
    public static String genreOf(String list) {
        if (list == null) {
            return null;
        }
        final int comma = list.indexOf(',');
        // E.g. "Fantasy, Horror" gives Fantasy, while " , Horror" or an empty string trims to
        // empty and gives null.
        final String first = (comma < 0 ? list : list.substring(0, comma)).trim();
        return first.isEmpty() ? null : first;
    }

    /**
     * Books in a language written top to bottom (Chinese, Japanese, Korean) open in two-page
     * spreads.
     */
    public static boolean isTwoPage(String lang) {
        // Any code whose primary subtag is ja, ko or zh counts, e.g. zh_TW or ja-JP.
        return LangUtils.supportsVertical(lang);
    }
}
