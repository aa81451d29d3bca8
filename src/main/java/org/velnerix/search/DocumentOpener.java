/*
 * Handles the document ids picked in lists: a nonzero id opens the reader, and id 0 starts making
 * a collection. askName asks for a name, and loadDocs reads the library's titles off the main
 * thread. pickDocs shows them as a multi-choice list on the UI thread, and OK hands the checked
 * ids to Bookmark.restore under a parent taken from the visible fragment. Each step starts the
 * next from a callback, so cancelling a dialog or entering a blank name ends the flow.
 */
package org.velnerix.search;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.R;
import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;
import org.velnerix.migrate.Database;
import org.velnerix.read.ReadActivity;
import org.velnerix.service.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cyrenor.android.utils.UiHandler;

/**
 * Opens a document in the reader, or (id 0, the collections list's "new collection" entry)
 * creates a collection: the user names it and picks the library documents that go in it.
 */
public class DocumentOpener {

    public static void show(Activity activity, long docId) {
        // 0 is kept for the new-collection entry, so that id never reaches the reader.
        if (docId != 0) {
            ReadActivity.open(activity, docId);
        } else {
            askName(activity);
        }
    }

    /** Opens the document in the reader, unless the reader it is asked from shows it already. */
    public static void openDocument(FragmentActivity activity, long docId) {
        // Both the activity type and its current book id must match; a reader with no book loaded
        // still opens docId.
        if (activity instanceof ReadActivity && ((ReadActivity) activity).getBook() != null
                && ((ReadActivity) activity).getBook().getId() == docId) {
            return;
        }
        ReadActivity.open(activity, docId);
    }

    private static void askName(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint(R.string.collection_name);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.collection_new)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final String name = input.getText().toString().trim();
                    // A name that trims to empty stops here, before any database read.
                    if (!name.isEmpty()) {
                        loadDocs(activity, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The library's documents (not excluded, not in the trash) by title, read in the background. */
    private static void loadDocs(final Activity activity, final String name) {
        UiHandler.runInBackground(() -> {
            final List<Long> ids = new ArrayList<>();
            final List<String> titles = new ArrayList<>();
            // The two values are bound as the strings "1" and "0"; rows come back sorted by title
            // ignoring case, and ids and titles are filled in step so they stay index-aligned.
            try (Cursor c = Database.getInstance().getDatabase().rawQuery("SELECT doc_id, "
                    + Database.COL_TITLE + " FROM docs WHERE doc_active = ? AND "
                    + Database.COL_DELETED_TIME + " = ? ORDER BY " + Database.COL_TITLE
                    + " COLLATE NOCASE", new String[]{"1", "0"})) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    titles.add(c.getString(1));
                }
            }
            // The picker is a dialog, so it is shown from the UI thread.
            activity.runOnUiThread(() -> pickDocs(activity, name, ids, titles));
        });
    }

    private static void pickDocs(Activity activity, String name, final List<Long> ids, List<String> titles) {
        // The read may finish after the activity has started closing; no picker is shown then.
        if (activity.isFinishing()) {
            return;
        }
        // All items start unchecked; the listener keeps this array in step with the list, which is
        // index-aligned with ids.
        final boolean[] checked = new boolean[ids.size()];
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMultiChoiceItems(titles.toArray(new String[0]), checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final List<Long> docIds = new ArrayList<>();
                    // Index i of checked matches ids and titles, so checking titles 0 and 2 yields
                    // ids.get(0) and ids.get(2).
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            docIds.add(ids.get(i));
                        }
                    }
                    // A collection exists through its documents, so one without any is not kept.
                    if (!docIds.isEmpty()) {
                        // Tags the documents and posts LocationAddedEvent, as for a restored collection.
                        Bookmark.restore(new LangInfo(LangInfo.Mode.COLLECTION, collectionsList(activity), name),
                                docIds, Collections.emptyList());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The collections list shown in the activity, the parent of a new collection. */
    private static LangInfo collectionsList(Activity activity) {
        // The cast requires a FragmentActivity; the fragment in the content container decides the
        // parent.
        final Fragment f = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content);
        // A RuriFragment with a current entry supplies that entry; otherwise the parent is a fresh
        // COLLECTIONS entry with no parent and no file.
        if (f instanceof RuriFragment && ((RuriFragment) f).getCurrentDoc() != null) {
            return ((RuriFragment) f).getCurrentDoc();
        }
        return new LangInfo(LangInfo.Mode.COLLECTIONS, null, (File) null);
    }
}
