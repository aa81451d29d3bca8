package org.velnerix.search;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.book.LangInfo;

/**
 * The info dialog that AuthorDialog, SubjectDialog and CollectionDialog share: the entry's name,
 * its kind and number of documents, and an action that opens its documents in their own list.
 */
final class EntryDialog {

    static void show(final Activity activity, final LangInfo entry) {
        builder(activity, entry).show();
    }

    static AlertDialog.Builder builder(final Activity activity, final LangInfo entry) {
        final String kind = InfoDialog.modeLabel(activity, entry.getMode());
        final int count = InfoDialog.docsCount(activity, entry);
        final String message = count > 0 ? kind + '\n' + activity.getString(R.string.info_docs_count, count) : kind;

        return new AlertDialog.Builder(activity)
                .setTitle(entry.getName())
                .setMessage(message)
                .setPositiveButton(R.string.oq,
                        (dialog, which) -> SimpleDocsListActivity.start(activity, entry))
                .setNegativeButton(android.R.string.cancel, null);
    }
}
