/*
 * Shows an author entry in the shared EntryDialog, with no extra actions.
 */
package org.velnerix.search;

import android.app.Activity;

import org.velnerix.book.LangInfo;

/**
 * Info and actions of one author entry (see EntryDialog).
 */
public class AuthorDialog {

    public static void show(Activity activity, LangInfo author) {
        EntryDialog.show(activity, author);
    }
}
