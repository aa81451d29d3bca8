/*
 * Carries the opened document's whole Book object, not just its id.
 */
package org.velnerix.event;

import org.velnerix.book.Book;

/**
 * Posted when a document is opened for reading.
 */
public class DocOpenedEvent {
    public final Book doc;

    public DocOpenedEvent(Book doc) {
        this.doc = doc;
    }
}
