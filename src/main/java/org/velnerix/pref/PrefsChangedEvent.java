/*
 * Carries two Prefs snapshots in final fields; ScanScopesFragment listens for it and refreshes its
 * view on the main thread.
 */
package org.velnerix.pref;

/**
 * Posted on the default EventBus by every Prefs setter, with the snapshots before and after the
 * change.
 */
public class PrefsChangedEvent {
    public final Prefs oldPrefs;
    public final Prefs newPrefs;

    public PrefsChangedEvent(final Prefs oldPrefs, final Prefs newPrefs) {
        this.oldPrefs = oldPrefs;
        this.newPrefs = newPrefs;
    }
}
