/*
 * Pairs a document id with its new mark state, where true means marked.
 */
package org.velnerix.event;

/**
 * Posted when a document's mark (favorite flag) is switched on or off.
 */
public class DocMarkedEvent {
    public final long docId;
    public final boolean marked;

    public DocMarkedEvent(long docId, boolean marked) {
        this.docId = docId;
        this.marked = marked;
    }
}
