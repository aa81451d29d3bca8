/*
 * Runs a note search for the current query and optional note group into results, and shows the
 * matches through an adapter of BookCards. The group and query survive recreation through the
 * saved-state bundle, with the group stored as its URI string. refresh can run before the view
 * exists, as it does when restoring; showResults then does nothing, and onCreateView shows the
 * list once the adapter is made.
 */
package org.velnerix.widget;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import org.velnerix.book.BookEntry;
import org.velnerix.book.NoteGroup;
import org.velnerix.library.cards.BookCard;
import org.velnerix.service.NoteLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes whose text contains the query, from one note group or (without a group) from all, as
 * book cards of the activity that shows the search (a BaseCard.Host): each opens its book at the
 * note's place or shows that place.
 */
public class SearchResultsFragment extends Fragment {
    private static final String KEY_GROUP = "search_results_group";
    private static final String KEY_QUERY = "search_results_query";

    private final List<BookEntry> results = new ArrayList<>();
    private NoteGroup noteGroup;
    private String query;
    private RecyclerView.Adapter<BookCard> adapter;
    private TextView emptyView;

    /**
     * Only stores the group; the list changes at the next refresh or applyQuery.
     */
    public void setNoteGroup(NoteGroup noteGroup) {
        this.noteGroup = noteGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            final String group = savedInstanceState.getString(KEY_GROUP);
            // A null group string means the search covers all notes.
            noteGroup = group == null ? null : NoteGroup.fromUri(Uri.parse(group));
            query = savedInstanceState.getString(KEY_QUERY);
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.base_list, container, false);
        final RecyclerView recycler = root.findViewById(R.id.base_list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<BookCard>() {
            @Override
            public BookCard onCreateViewHolder(ViewGroup parent, int viewType) {
                // The host activity must be a BaseActivity, as the cast requires.
                return new BookCard((BaseActivity) requireActivity(),
                        inflater.inflate(R.layout.library_book_card, parent, false));
            }

            @Override
            public void onBindViewHolder(BookCard card, int position) {
                card.bind(results.get(position), false, query);
            }

            @Override
            public int getItemCount() {
                return results.size();
            }
        };
        recycler.setAdapter(adapter);
        emptyView = root.findViewById(R.id.base_list_empty);
        emptyView.setText(R.string.aax);
        showResults();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null group is saved as a null string, which onCreate reads back as no group.
        outState.putString(KEY_GROUP, noteGroup == null ? null : noteGroup.toUri().toString());
        outState.putString(KEY_QUERY, query);
    }

    public void applyQuery(String query) {
        this.query = query;
        refresh();
    }

    /**
     * Searches again for the current query.
     */
    public void refresh() {
        results.clear();
        // With no query yet nothing is searched and the list stays empty.
        if (query != null) {
            // NoteLoader adds matching entries straight into results, the same list the adapter
            // reads.
            NoteLoader.searchNotes(noteGroup, query, results);
        }
        showResults();
    }

    private void showResults() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only after a search found nothing; before any query it stays
        // hidden.
        emptyView.setVisibility(query != null && results.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
