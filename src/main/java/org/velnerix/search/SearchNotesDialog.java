/*
 * Dialog for searching notes, optionally limited to one note group. show stores the group as a URI
 * string in the arguments, onCreate parses it back, and onViewCreated finds or adds the history
 * and results child fragments. The base-class hooks forward to those fragments, so they only work
 * after onViewCreated has run.
 */
package org.velnerix.search;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.velnerix.R;
import org.velnerix.book.NoteGroup;
import org.velnerix.widget.SearchHistoryFragment;
import org.velnerix.widget.SearchResultsFragment;

public class SearchNotesDialog extends SearchDialogBase {

    private SearchHistoryFragment historyFragment;
    private SearchResultsFragment resultsFragment;
    private NoteGroup noteGroup;

    /**
     * With a null group no argument key is written, so noteGroup stays null after onCreate.
     */
    public static void show(FragmentActivity activity, NoteGroup noteGroup) {
        final SearchNotesDialog dialog = new SearchNotesDialog();

        final Bundle args = new Bundle();
        if (noteGroup != null) {
            args.putString("search_notes_group", noteGroup.toUri().toString());
        }
        // The bundle is always set, even when empty, so onCreate's arguments check passes.
        dialog.setArguments(args);

        dialog.show(activity.getSupportFragmentManager(), "search_notes");
    }

    /**
     * historyFragment is null before onViewCreated, so an earlier call throws.
     */
    @Override
    protected void applyHistoryQuery(String query) {
        historyFragment.applyQuery(query);
    }

    @Override
    protected void applyHistoryFilter(CharSequence cs) {
        historyFragment.applyFilter(cs);
    }

    @Override
    protected void applyResultsQuery(String query) {
        resultsFragment.applyQuery(query);
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final FragmentManager fm = getChildFragmentManager();

        // Lookup by tag reuses fragments the child manager restored after recreation, so they are
        // not added a second time.
        resultsFragment = (SearchResultsFragment) fm.findFragmentByTag("search_notes_result_fragment");

        historyFragment = (SearchHistoryFragment) fm.findFragmentByTag("search_notes_history_fragment");

        if (historyFragment == null) {
            historyFragment = new SearchHistoryFragment();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.afz, historyFragment, "search_notes_history_fragment");
            ft.commit();
        }

        if (resultsFragment == null) {
            resultsFragment = new SearchResultsFragment();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.afy, resultsFragment, "search_notes_result_fragment");
            ft.commit();

            // Only a newly created results fragment receives the group; a restored one is not
            // given it again here.
            resultsFragment.setNoteGroup(noteGroup);
        }
    }

    @Override
    protected void refreshResults() {
        resultsFragment.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            // Arguments are missing only when the dialog was built without show.
            throw new IllegalStateException();
        }

        final String groupStr = args.getString("search_notes_group");
        if (groupStr != null) {
            noteGroup = NoteGroup.fromUri(Uri.parse(groupStr));
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.ab1;
    }

}
