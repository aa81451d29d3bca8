/*
 * Carries the LangInfo of the newly created location.
 */
package org.velnerix.event;

import org.velnerix.book.LangInfo;

/**
 * Posted when a location (collection, folder) was created.
 */
public class LocationAddedEvent {
    public final LangInfo location;

    public LocationAddedEvent(LangInfo location) {
        this.location = location;
    }
}
