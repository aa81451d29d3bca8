/*
 * Offers three choices. It calls the library fragment's onItemSelected for each document and
 * onFolderSelected for each folder with a path, then refreshes its list once. The fragment is
 * looked up in the activity's content container; with any other fragment there, nothing happens.
 */
package org.velnerix.search;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects entries of the library list shown in the activity: everything, all documents or all
 * folders. The list's fragment then is in selection mode with those entries selected.
 */
public class SelectDialog {

    public static void show(final Activity activity) {
        // The item index sets both flags: 0 gives docs and folders, 1 docs only, 2 folders only.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_title)
                .setItems(R.array.select_items, (dialog, which) -> select(activity, which != 2, which != 1))
                .show();
    }

    private static void select(Activity activity, boolean docs, boolean folders) {
        // The activity must be a FragmentActivity; the cast has no fallback.
        final Fragment f = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content);
        if (!(f instanceof RuriFragment)) {
            return;
        }
        final RuriFragment fragment = (RuriFragment) f;

        // Copies: each selection call may post events that touch the fragment's lists.
        final List<Book> docList = fragment.getDocs();
        // A null list selects nothing of that kind.
        if (docs && docList != null) {
            for (Book doc : new ArrayList<>(docList)) {
                fragment.onItemSelected(doc);
            }
        }
        final List<LangInfo> folderList = fragment.getFolders();
        if (folders && folderList != null) {
            for (LangInfo folder : new ArrayList<>(folderList)) {
                // An action entry (open a file, new collection) has no path and is not selectable.
                if (folder.getPath() != null) {
                    fragment.onFolderSelected(folder);
                }
            }
        }
        // One refresh after all the selection calls rather than one per entry.
        fragment.refreshList();
    }
}
