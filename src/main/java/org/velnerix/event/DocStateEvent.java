/*
 * Pairs a document id with its new read flag, where true means read.
 */
package org.velnerix.event;

/**
 * Posted when a document's reading state changes (for example marked as read or unread).
 */
public class DocStateEvent {
    public final long docId;
    public final boolean read;

    public DocStateEvent(long docId, boolean read) {
        this.docId = docId;
        this.read = read;
    }
}
