/*
 * Extends the shared snackbar manager with the current library location, which the host keeps
 * current through onLocationChanged.
 */
package org.velnerix.library;

import android.app.Activity;
import android.view.View;

import org.velnerix.BaseSnackbarManager;
import org.velnerix.book.LangInfo;
import org.velnerix.event.DocCollectionEvent;

/**
 * The library screen's snackbars. Inside a collection list, and for undo re-adds, the collection
 * note is left out: the list itself shows the change and its undo snackbar stays up.
 */
public class LibrarySnackbarManager extends BaseSnackbarManager {
    /**
     * Stays null until the first onLocationChanged; until then only the origin check applies.
     */
    private LangInfo location;

    public void onLocationChanged(LangInfo location) {
        this.location = location;
    }

    @Override
    public void showCollection(Activity activity, View view, DocCollectionEvent event) {
        // For example, a USER add while a folder list is shown still gets its snackbar, but the
        // same add inside a collection list does not.
        if (event.origin == DocCollectionEvent.Origin.BATCH_EDIT
                || (location != null && location.getMode() == LangInfo.Mode.COLLECTION)) {
            return;
        }
        super.showCollection(activity, view, event);
    }
}
