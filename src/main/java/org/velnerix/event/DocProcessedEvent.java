/*
 * Reports one finished document job: the id, a success flag, and the failure cause when there is
 * one.
 */
package org.velnerix.event;

/**
 * Posted when background processing of one document ends; error is null on success.
 */
public class DocProcessedEvent {
    public final long docId;
    public final boolean success;
    public final Throwable error;

    public DocProcessedEvent(long docId, boolean success, Throwable error) {
        this.docId = docId;
        this.success = success;
        this.error = error;
    }
}
