package org.velnerix.book;

import android.net.Uri;

/**
 * A document handed to the app for import: where it came from, its MIME type and the title to
 * give it.
 */
public class Document2 {
    public final Uri source;
    public final String mimeType;
    public final String title;

    public Document2(Uri source, String mimeType, String title) {
        this.source = source;
        this.mimeType = mimeType;
        this.title = title;
    }

    @Override
    public String toString() {
        return "Document2{source=" + source + ", mimeType=" + mimeType + ", title=" + title + '}';
    }
}
