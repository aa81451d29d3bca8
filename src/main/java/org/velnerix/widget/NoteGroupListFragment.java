/*
 * Lists the notes of one note group and keeps a sort order per group in shared preferences.
 * onActivityCreated rebuilds the group, loads its saved sort order and fills the list. Menu items
 * either open a note search or change the sort order and save it.
 */
package org.velnerix.widget;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import org.velnerix.R;

import org.velnerix.App;
import org.velnerix.book.NoteGroup;
import org.velnerix.search.SearchNotesDialog;
import org.velnerix.library.NoteSort;
import org.velnerix.service.NoteLoader;

import cyrenor.android.utils.L;
import cyrenor.android.utils.CyrenorUtils;

public class NoteGroupListFragment extends BaseListFragment {
    private NoteGroup noteGroup;
    private SharedPreferences prefs;
    private NoteSort sortOrder;

    public static NoteGroupListFragment newInstance(NoteGroup noteGroup) {
        NoteGroupListFragment frag = new NoteGroupListFragment();

        Bundle args = new Bundle();
        // The group travels as its URI string in the arguments and is rebuilt with
        // NoteGroup.fromUri in onActivityCreated.
        args.putString("readera-note-group", noteGroup.toUri().toString());
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected int loadItems() {
        if (App.DEBUG) {
            L.log("NoteGroupListFrag loadItems " + noteGroup);
        }
        // Before onActivityCreated has restored the group, loading gives an empty list.
        if (noteGroup == null) {
            return 0;
        }

        return NoteLoader.loadNotes(noteGroup, items,
                sortOrder);
    }

    public NoteSort getSortOrder() {
        return sortOrder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            // The fragment must be created through newInstance, which always sets the arguments.
            throw new IllegalStateException();
        }

        noteGroup = NoteGroup.fromUri(Uri.parse(args.getString("readera-note-group")));
        prefs = CyrenorUtils.getPrefs();

        // Loaded before reloadItems, so the first load already uses the saved order.
        sortOrder = NoteSort.load(prefs, noteGroup);

        reloadItems();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.er) {
            SearchNotesDialog.show(activity, noteGroup);
            return true;
        }

        // A null result means the item is not a sort choice and goes to the superclass.
        NoteSort newSortOrder = NoteSort.fromMenuId(itemId);
        if (newSortOrder != null) {
            // Choosing the order that is already checked does nothing, but the click still counts
            // as handled.
            if (!item.isChecked()) {
                item.setChecked(true);
                sortOrder = newSortOrder;
                NoteSort.save(prefs, noteGroup, sortOrder);
                reloadItems();
            }
            return true;
        }

        return super.onMenuItemClick(item);
    }
}
