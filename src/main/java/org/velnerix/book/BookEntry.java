/*
 * Holds five values set once by the constructor. Four are public final fields, and the URI is
 * private and read only through getUri. Nothing is checked, so any of them may be null.
 */
package org.velnerix.book;

import android.net.Uri;

/**
 * A list entry that points at a place in a book (a search hit or an annotation): the book's id and
 * URI, a title and subtitle to show, and the place as position JSON.
 */
public class BookEntry {
    public final long docId;
    public final String title;
    public final String subtitle;
    public final String position;
    private final Uri uri;

    public BookEntry(long docId, Uri uri, String title, String subtitle, String position) {
        this.docId = docId;
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.position = position;
    }

    public Uri getUri() {
        return uri;
    }
}
