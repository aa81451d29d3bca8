/*
 * Holds the location as it was before and after the rename, so listeners can swap one for the
 * other.
 */
package org.velnerix.event;

import org.velnerix.book.LangInfo;

/**
 * Posted when a location was renamed.
 */
public class LocationRenamedEvent {
    public final LangInfo oldLocation;
    public final LangInfo newLocation;

    public LocationRenamedEvent(LangInfo oldLocation, LangInfo newLocation) {
        this.oldLocation = oldLocation;
        this.newLocation = newLocation;
    }
}
