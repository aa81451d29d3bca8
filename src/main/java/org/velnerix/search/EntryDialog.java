/*
 * builder assembles the dialog from the entry: a message made of its mode label, plus a count line
 * when it has documents, then a favorite check box, a positive button that opens
 * SimpleDocsListActivity for the entry, and cancel. show only builds and shows; callers that add
 * buttons use builder directly.
 */
package org.velnerix.search;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.book.LangInfo;
import org.velnerix.service.Bookmark;

/**
 * The info dialog that AuthorDialog, SubjectDialog and CollectionDialog share: the entry's name,
 * its kind and number of documents, a check box that marks it as a favorite, and an action that
 * opens its documents in their own list.
 */
final class EntryDialog {

    static void show(final Activity activity, final LangInfo entry) {
        builder(activity, entry).show();
    }

    static AlertDialog.Builder builder(final Activity activity, final LangInfo entry) {
        final String kind = InfoDialog.modeLabel(activity, entry.getMode());
        final int count = InfoDialog.docsCount(activity, entry);
        // With a count of 3 the message is the kind, a newline, then the formatted count; with 0
        // it is the kind alone.
        final String message = count > 0 ? kind + '\n' + activity.getString(R.string.info_docs_count, count) : kind;
        final CheckBox favorite = new CheckBox(activity);
        favorite.setText(R.string.entry_favorite);
        // Starts checked for a BADGED entry; every toggle calls Bookmark.setFavorite at once,
        // before the dialog closes.
        favorite.setChecked(entry.getKind() == LangInfo.ItemKind.BADGED);
        favorite.setOnCheckedChangeListener((button, on) -> Bookmark.setFavorite(entry, on));

        return new AlertDialog.Builder(activity)
                .setTitle(entry.getName())
                .setMessage(message)
                .setView(favorite)
                .setPositiveButton(R.string.oq,
                        (dialog, which) -> SimpleDocsListActivity.start(activity, entry))
                .setNegativeButton(android.R.string.cancel, null);
    }
}
