/*
 * Carries the result of DocFilter.getActive(), which is empty while filters are switched off in
 * the preferences.
 */
package org.velnerix.event;

import org.velnerix.library.DocFilter;

/**
 * Posted when the active document filters change; filters holds the new active set.
 */
public class FiltersChangedEvent {
    public final DocFilter[] filters;

    public FiltersChangedEvent(DocFilter[] filters) {
        this.filters = filters;
    }
}
