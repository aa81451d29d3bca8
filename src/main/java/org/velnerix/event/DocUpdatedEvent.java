/*
 * Carries only the id of the changed document.
 */
package org.velnerix.event;

/**
 * Posted when one document's stored data changed.
 */
public class DocUpdatedEvent {
    public final long docId;

    public DocUpdatedEvent(long docId) {
        this.docId = docId;
    }
}
