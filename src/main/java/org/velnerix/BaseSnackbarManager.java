package org.velnerix;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import org.velnerix.event.DocCollectionEvent;
import org.velnerix.event.DocMarkedEvent;
import org.velnerix.event.DocOpenedEvent;
import org.velnerix.event.DocStateEvent;

import cyrenor.android.utils.SnackbarManager;

/**
 * Shows the short notes about document changes (collection, opened, read state, mark) on a
 * screen's view.
 */
public class BaseSnackbarManager extends SnackbarManager {

    public void showCollection(Activity activity, View view, DocCollectionEvent event) {
        show(Snackbar.make(view, event.added ? R.string.library_added_to_collection
                : R.string.lt, Snackbar.LENGTH_SHORT));
    }

    public void showOpened(Activity activity, View view, DocOpenedEvent event) {
        show(Snackbar.make(view, activity.getString(R.string.library_opened,
                event.doc.getDisplayTitle()), Snackbar.LENGTH_SHORT));
    }

    public void showState(Activity activity, View view, DocStateEvent event) {
        show(Snackbar.make(view, event.read ? R.string.library_marked_read
                : R.string.library_marked_unread, Snackbar.LENGTH_SHORT));
    }

    public void showMarked(Activity activity, View view, DocMarkedEvent event) {
        show(Snackbar.make(view, event.marked ? R.string.library_marked
                : R.string.library_unmarked, Snackbar.LENGTH_SHORT));
    }
}
