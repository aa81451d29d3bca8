/*
 * Keeps past queries as a JSON array string in the app preferences. onCreate loads it, applyQuery
 * moves a query to the front and writes the whole list back, and applyFilter rebuilds the shown
 * list from the history. The adapter wraps shown and is created only with the view, so filtering
 * before then just fills the list for the adapter to show later.
 */
package org.velnerix.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.velnerix.search.SearchDialogBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

/**
 * The past search queries, newest first, kept in the preferences; shows those that contain the
 * filter. A tap on one searches for it again in the parent SearchDialogBase.
 */
public class SearchHistoryFragment extends Fragment {
    private static final String PREF_KEY = "org.velnerix.search.history";

    private final List<String> history = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    /**
     * The last filter as given (untrimmed), applied again after each load or new query.
     */
    private CharSequence filter = "";
    private TextListAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing key reads as "[]", an empty history.
            final JSONArray array = new JSONArray(CyrenorUtils.getPrefs().getString(PREF_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            L.logError(e);
        }
        applyFilter(filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.base_list, container, false);
        final RecyclerView recycler = root.findViewById(R.id.base_list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new TextListAdapter<String>(shown) {
            @Override
            String getText(String query) {
                return query;
            }

            // The fragment must be a child of a SearchDialogBase, since the tap hands the query
            // back to it through this cast.
            @Override
            void onItemClick(String query) {
                ((SearchDialogBase) getParentFragment()).submitQuery(query);
            }
        };
        recycler.setAdapter(adapter);
        return root;
    }

    /**
     * Puts the query first in the history and saves it.
     */
    public void applyQuery(String query) {
        // Removing first keeps each query only once: history [a, b, c] with query b becomes [b, a,
        // c].
        history.remove(query);
        history.add(0, query);
        // apply writes the preference in the background without blocking the caller.
        CyrenorUtils.getPrefs().edit().putString(PREF_KEY, new JSONArray(history).toString()).apply();
        applyFilter(filter);
    }

    /**
     * Shows the queries that contain the text, ignoring case (all of them for an empty text).
     */
    public void applyFilter(CharSequence cs) {
        filter = cs.toString();
        // The match text is trimmed and lower-cased in the default locale; an empty trimmed text
        // is contained in every query, so all of them show.
        final String f = filter.toString().trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (String query : history) {
            if (query.toLowerCase(Locale.getDefault()).contains(f)) {
                shown.add(query);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
