/*
 * Immutable pair holding an imported document's MIME type and title, set once in the constructor
 * with no checks.
 */
package org.velnerix.book;

/**
 * A document handed to the app for import: its MIME type and the title to give it.
 */
public class IncomingDoc {
    public final String mimeType;
    public final String title;

    public IncomingDoc(String mimeType, String title) {
        this.mimeType = mimeType;
        this.title = title;
    }
}
