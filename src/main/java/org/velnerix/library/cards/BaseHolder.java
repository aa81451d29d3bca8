/*
 * Holds the text view of a one-line row, found once when the holder is made; it is null if the
 * layout has no text1 view.
 */
package org.velnerix.library.cards;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-line list row: its text is the view with id android.R.id.text1.
 */
public class BaseHolder extends RecyclerView.ViewHolder {
    protected final TextView textView;

    public BaseHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(android.R.id.text1);
    }
}
