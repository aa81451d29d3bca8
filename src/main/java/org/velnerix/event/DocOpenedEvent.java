package org.velnerix.event;

import org.velnerix.book.Book2;

/**
 * Posted when a document is opened for reading.
 */
public class DocOpenedEvent {
    public final Book2 doc;

    public DocOpenedEvent(Book2 doc) {
        this.doc = doc;
    }
}
