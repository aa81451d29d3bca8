/*
 * The fragment and its adapter share the items list: reloadItems clears it, lets the subclass
 * refill it, then notifies the adapter and toggles the empty text by the returned count. The view
 * must exist before reloadItems runs, since adapter and emptyView are only set in onCreateView.
 * Menu selections funnel into onMenuItemClick, which subclasses override for their own ids.
 */
package org.velnerix.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import org.velnerix.BaseFragment;
import org.velnerix.NoteGroupActivity;
import org.velnerix.book.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of notes (layout base_list) that the subclass fills in loadItems, with the toolbar menu
 * note_group_list (search R.id.er and the NoteSort ids). A tap on a note opens it in the host
 * NoteGroupActivity.
 */
public abstract class BaseListFragment extends BaseFragment {
    /**
     * The adapter keeps this same list, so changes made here show after notifyDataSetChanged.
     */
    protected final List<Note> items = new ArrayList<>();

    private TextListAdapter<Note> adapter;
    private TextView emptyView;

    /**
     * Adds the items to the (cleared) list; returns how many.
     */
    protected abstract int loadItems();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the list menu
        // is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.base_list, container, false);
        final RecyclerView recycler = root.findViewById(R.id.base_list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new TextListAdapter<Note>(items) {
            @Override
            String getText(Note note) {
                return note.text;
            }

            // The cast requires the host to be a NoteGroupActivity; under any other host a tap
            // throws ClassCastException.
            @Override
            void onItemClick(Note note) {
                ((NoteGroupActivity) activity).showNote(note);
            }
        };
        recycler.setAdapter(adapter);
        emptyView = root.findViewById(R.id.base_list_empty);
        emptyView.setText(R.string.model_empty_notes);
        return root;
    }

    /**
     * Loads the items again and shows them, or the empty text when there are none.
     */
    public void reloadItems() {
        items.clear();
        final int count = loadItems();
        adapter.notifyDataSetChanged();
        // The subclass's return value, not items.size(), decides whether the empty text shows, so
        // loadItems must report exactly what it added.
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_group_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemClick(item);
    }

    /**
     * The base has no items of its own: false lets the activity handle the item.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
