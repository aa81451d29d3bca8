/*
 * Sent at both ends of a scan, carrying whether the scan changed any documents.
 */
package org.velnerix.event;

/**
 * Posted by Scanner when a scan starts and when it ends; changed is true when the scan added,
 * updated or removed documents.
 */
public class ScanStateEvent {
    public final boolean changed;

    public ScanStateEvent(boolean changed) {
        this.changed = changed;
    }
}
