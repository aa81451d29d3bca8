package org.velnerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.velnerix.book.Note;
import org.velnerix.book.NoteGroup;
import org.velnerix.library.NoteSort;
import org.velnerix.library.SelectionHost;
import org.velnerix.library.cards.BaseCard;
import org.velnerix.service.InfoService;
import org.velnerix.widget.BaseActivity;
import org.velnerix.widget.NoteGroupListFragment;
import org.velnerix.widget.NoteInfoFragment;

/**
 * Hosts the note list of one note group (the group's URI is the intent data); a note opens on top
 * of the list in a NoteInfoFragment, and back returns to the list. The group's note search shows
 * its results as book cards of this activity.
 */
public class NoteGroupActivity extends BaseActivity implements BaseCard.Host {
    private static final String LIST_TAG = "note_group_list";

    private SelectionHost selectionHost;

    public static void start(Activity activity, NoteGroup noteGroup) {
        final Intent intent = new Intent(activity, NoteGroupActivity.class);
        intent.setData(noteGroup.toUri());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_group_activity);
        final Toolbar toolbar = findViewById(R.id.note_group_toolbar);
        toolbar.setTitle(R.string.note_group_title);
        setSupportActionBar(toolbar);
        selectionHost = new SelectionHost(this);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            final NoteGroup noteGroup = NoteGroup.fromUri(getIntent().getData());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.note_group_content, NoteGroupListFragment.newInstance(noteGroup), LIST_TAG)
                    .commit();
        }
    }

    /**
     * Checks the sort order of the list in its menu (the list's menu is absent while a note is open).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final NoteGroupListFragment list =
                (NoteGroupListFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        final NoteSort sortOrder = list == null ? null : list.getSortOrder();
        final MenuItem item = sortOrder == null ? null : menu.findItem(sortOrder.menuId);
        if (item != null) {
            item.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public SelectionHost getSelectionHost() {
        return selectionHost;
    }

    /** The cards' menus mark no item here. */
    @Override
    public void onSelected(Object item) {
    }

    /**
     * Shows the note's text over the list.
     */
    public void showNote(Note note) {
        InfoService.setNoteId(note.id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.note_group_content, new NoteInfoFragment())
                .addToBackStack(null)
                .commit();
    }
}
