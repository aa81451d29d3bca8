/*
 * Builds the shared EntryDialog for a collection, adds a neutral button that deletes the
 * collection through Bookmark, then shows it.
 */
package org.velnerix.search;

import android.app.Activity;

import org.velnerix.R;
import org.velnerix.book.LangInfo;
import org.velnerix.service.Bookmark;

/**
 * Info and actions of one collection entry (see EntryDialog), with one more: delete the collection.
 */
public class CollectionDialog {

    public static void show(Activity activity, LangInfo collection) {
        // Uses builder rather than show, so the extra button is set before the dialog appears.
        EntryDialog.builder(activity, collection)
                .setNeutralButton(R.string.item_menu_delete, (dialog, which) -> Bookmark.deleteCollection(collection))
                .show();
    }
}
