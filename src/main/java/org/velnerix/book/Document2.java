package org.velnerix.book;

/**
 * A document handed to the app for import: its MIME type and the title to give it.
 */
public class Document2 {
    public final String mimeType;
    public final String title;

    public Document2(String mimeType, String title) {
        this.mimeType = mimeType;
        this.title = title;
    }
}
