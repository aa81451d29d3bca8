/*
 * Subclasses supply the title and fill the two containers, while this class decides which
 * container is visible and when each hook runs. The submitted query is the shared state. It
 * survives recreation through the saved-instance bundle, decides at view creation whether results
 * or history show, and is compared with the field's trimmed text on every edit. Every submit calls
 * applyHistoryQuery, then applyResultsQuery for a new query or refreshResults for a repeated one.
 */
package org.velnerix.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.velnerix.R;

/**
 * A search dialog (layout search_dialog): a title and a query field over two child containers,
 * the history (R.id.afz) and the results (R.id.afy). Typing shows the history filtered by the text; submitting
 * a query (keyboard search, or a history entry) adds it to the history and shows its results, and
 * submitting the same query again refreshes them.
 */
public abstract class SearchDialogBase extends DialogFragment {
    private static final String KEY_QUERY = "search_query";

    private EditText queryView;
    private View historyView;
    private View resultsView;
    /** The query last submitted, or null. */
    private String query;

    /**
     * Called on each submit, repeats included, with the trimmed query.
     */
    protected abstract void applyHistoryQuery(String query);

    /**
     * Gets the field's raw, untrimmed text, and only while it differs from the submitted query.
     */
    protected abstract void applyHistoryFilter(CharSequence filter);

    protected abstract void applyResultsQuery(String query);

    protected abstract void refreshResults();

    protected abstract int getTitleRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is a view of the layout.
        setStyle(STYLE_NO_TITLE, 0);
        // Restoring here, before onViewCreated, lets the view open on the results of the query
        // submitted before recreation.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_dialog, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ((TextView) v.findViewById(R.id.search_title)).setText(getTitleRes());
        historyView = v.findViewById(R.id.afz);
        resultsView = v.findViewById(R.id.afy);
        queryView = v.findViewById(R.id.search_query);
        // A dialog with no submitted query starts on the history.
        showResults(query != null);

        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The submitted query's own text keeps its results; any other text is a new query.
                final boolean typing = !s.toString().trim().equals(query);
                showResults(!typing);
                if (typing) {
                    applyHistoryFilter(s);
                }
            }
        });
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Every editor action, not only the search key, submits the text; returning true
                // consumes it.
                submitQuery(tv.getText().toString());
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null query is stored as null, so the dialog reopens on the history.
        outState.putString(KEY_QUERY, query);
    }

    /**
     * Searches for the text (a blank text does nothing): it goes into the query field and the
     * history, and the results show.
     */
    public void submitQuery(String text) {
        // Needs the view to exist, since queryView is set only in onViewCreated.
        final String q = text.trim();
        if (q.isEmpty()) {
            return;
        }
        // Compared before query is overwritten, so a repeat is detected against the previous
        // submission.
        final boolean same = q.equals(query);
        // Set before setText so that the text watcher, which fires on setText, sees the field
        // equal to the query and keeps the results visible instead of switching to the history.
        query = q;
        // Skipped when the field already holds exactly the trimmed text, so the cursor stays put;
        // "cat " is rewritten to "cat".
        if (!q.equals(queryView.getText().toString())) {
            queryView.setText(q);
            // Puts the cursor after the last character.
            queryView.setSelection(q.length());
        }
        showResults(true);

        applyHistoryQuery(q);
        if (same) {
            refreshResults();
        } else {
            applyResultsQuery(q);
        }
    }

    private void showResults(boolean results) {
        // Exactly one of the two containers is visible at any time.
        historyView.setVisibility(results ? View.GONE : View.VISIBLE);
        resultsView.setVisibility(results ? View.VISIBLE : View.GONE);
    }
}
