/*
 * Carries a single boolean from a storage-access refresh to its subscribers.
 */
package org.velnerix.event;

/**
 * Posted by StorageAccess.refresh(); changed is true when storage access differs from before.
 */
public class AccessChangedEvent {
    public final boolean changed;

    public AccessChangedEvent(boolean changed) {
        this.changed = changed;
    }
}
