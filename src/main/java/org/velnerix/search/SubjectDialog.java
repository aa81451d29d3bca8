/*
 * Opens the shared entry dialog, through EntryDialog.show, for a subject.
 */
package org.velnerix.search;

import android.app.Activity;

import org.velnerix.book.LangInfo;

/**
 * Info and actions of one subject entry (see EntryDialog).
 */
public class SubjectDialog {

    public static void show(Activity activity, LangInfo subject) {
        EntryDialog.show(activity, subject);
    }
}
