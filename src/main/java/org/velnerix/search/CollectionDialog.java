package org.velnerix.search;

import android.app.Activity;

import org.velnerix.book.LangInfo;

/**
 * Info and actions of one collection entry (see EntryDialog).
 */
public class CollectionDialog {

    public static void show(Activity activity, LangInfo collection) {
        EntryDialog.show(activity, collection);
    }
}
