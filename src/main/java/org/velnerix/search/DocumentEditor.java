/*
 * Renames a document in three steps across threads. openEditor loads the Book by id in the
 * background. showEditor then runs on the UI thread with the current display title in a
 * single-line field. save sets the custom title on the Book at once, then writes the title column
 * and posts DocUpdatedEvent in the background. A load error is reported and ends the flow; a
 * missing document or a closing activity ends it silently.
 */
package org.velnerix.search;

import android.content.ContentValues;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.event.DocUpdatedEvent;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

import de.greenrobot.event.EventBus;

/**
 * Edits a document's title. The document is loaded in the background; OK stores the new title
 * and posts DocUpdatedEvent so lists show it.
 */
public class DocumentEditor {

    public static void openEditor(final FragmentActivity activity, final long docId) {
        UiHandler.runInBackground(() -> {
            final Book doc;
            try {
                doc = Database.getInstance().findDocById(docId, true);
            } catch (JSONException e) {
                L.report(e);
                return;
            }
            if (doc != null) {
                activity.runOnUiThread(() -> showEditor(activity, doc));
            }
        });
    }

    private static void showEditor(FragmentActivity activity, final Book doc) {
        // The load may finish after the activity has started closing; no dialog is shown then.
        if (activity.isFinishing()) {
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(doc.getDisplayTitle());

        new AlertDialog.Builder(activity)
                .setTitle(R.string.editor_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> save(doc, input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void save(final Book doc, final String title) {
        // An entry that trims to empty (blank or only spaces) leaves the title as it was.
        if (title.isEmpty()) {
            return;
        }
        // The in-memory Book changes first, on the UI thread; the database write follows in the
        // background.
        doc.setCustomTitle(title);
        UiHandler.runInBackground(() -> {
            final ContentValues values = new ContentValues();
            values.put(Database.COL_TITLE, title);
            Database.getInstance().updateDocValues(doc.getId(), values, "editTitle");
            // Posted only after the write, so a listener that reloads the document sees the new
            // title.
            EventBus.getDefault().post(new DocUpdatedEvent(doc.getId()));
        });
    }
}
