/*
 * A base view holder for cards whose activity implements Host, with a helper that bolds search
 * matches in a card's text.
 */
package org.velnerix.library.cards;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.velnerix.library.DocSection;
import org.velnerix.library.SelectionHost;
import org.velnerix.widget.BaseActivity;

/**
 * A list card inside an activity that hosts cards: the activity hands out its selection host and
 * is told which item a card selected.
 */
public class BaseCard extends RecyclerView.ViewHolder {

    public interface Host extends DocSection {
        SelectionHost getSelectionHost();
    }

    protected final BaseActivity ownerActivity;
    protected final Host host;

    public BaseCard(BaseActivity activity, View view) {
        super(view);
        ownerActivity = activity;
        // The activity must implement Host, or this cast throws when the card is created.
        host = (Host) activity;
    }

    /**
     * Shows text with every occurrence of query (any case) in bold.
     */
    protected void setHighlightedText(TextView view, String text, String query) {
        // With an empty query, indexOf would keep returning the same place, so empty and null
        // queries fall back to plain text.
        if (text == null || query == null || query.isEmpty()) {
            view.setText(text);
            return;
        }
        final SpannableString s = new SpannableString(text);
        final String lower = text.toLowerCase(Locale.ROOT);
        final String q = query.toLowerCase(Locale.ROOT);
        // Matches are found in lowercased copies, and the bound keeps each span inside text. The
        // search resumes after each match, so for text "Anna" and query "an" only index 0 is
        // bolded.
        for (int i = lower.indexOf(q); i >= 0 && i + q.length() <= text.length();
             i = lower.indexOf(q, i + q.length())) {
            s.setSpan(new StyleSpan(Typeface.BOLD), i, i + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(s);
    }
}
