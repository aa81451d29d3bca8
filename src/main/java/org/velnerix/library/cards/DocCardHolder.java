/*
 * Binds one Book into a card and sends its taps to reading, notes or selection, all through the
 * owning RuriFragment. bind must run before any tap, since the handlers use the bound doc. The
 * background is recomputed from the fragment's selection state each time bindSelection runs.
 */
package org.velnerix.library.cards;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import org.velnerix.NoteGroupActivity;
import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.book.NoteGroup;
import org.velnerix.library.RuriFragment;
import org.velnerix.read.ReadActivity;
import org.velnerix.widget.BaseActivity;
import org.velnerix.widget.DocThumbView;

/**
 * A document card of the library list (layout with a DocCard root). A tap opens the doc in the
 * reader, or its notes in the Notes list; a long tap, or any tap during a selection, selects or deselects it. Swiping it is
 * handled by RuriFragment.
 */
public class DocCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Background for selected cards; PENDING_COLOR is the one used for the pending doc.
     */
    public static final int SELECTED_COLOR = 0x4D26A69A;
    public static final int PENDING_COLOR = 0x1A000000;

    private final RuriFragment fragment;
    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView dateText;
    private final DocThumbView thumbView;
    private Book doc;

    public DocCardHolder(RuriFragment fragment, View view) {
        super(view);
        this.fragment = fragment;
        titleText = view.findViewById(R.id.sv);
        subtitleText = view.findViewById(R.id.qp);
        dateText = view.findViewById(R.id.qq);
        thumbView = view.findViewById(R.id.library_doc_thumb);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public Book getDoc() {
        return doc;
    }

    public void bind(Book doc, boolean pending) {
        this.doc = doc;
        titleText.setText(doc.getDisplayTitle());
        subtitleText.setText(doc.getAuthorLine());
        dateText.setText(doc.getLastReadLabel());
        thumbView.bind(doc, fragment.thumbCache);
        bindSelection(pending);
    }

    /**
     * Selected docs get a tinted background, the pending doc (the one last opened) a light one.
     */
    public void bindSelection(boolean pending) {
        final boolean selected = fragment.isSelected(doc.getId());
        // Selection wins over pending; a card that is neither gets color 0, so no tint.
        itemView.setBackgroundColor(selected ? SELECTED_COLOR : pending ? PENDING_COLOR : 0);
    }

    @Override
    public void onClick(View v) {
        // During a selection every tap toggles the card instead of opening it.
        if (fragment.isSelectionMode()) {
            toggleSelection();
            return;
        }
        // In the notes list, a tap opens the doc's note group rather than the reader.
        if (fragment.getListMode() == LangInfo.Mode.NOTES) {
            NoteGroupActivity.start(fragment.getActivity(), new NoteGroup(doc.getId()));
            return;
        }
        ReadActivity.open((BaseActivity) fragment.getActivity(), doc.getId());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long tap, so no click follows it.
        toggleSelection();
        return true;
    }

    private void toggleSelection() {
        if (fragment.isSelected(doc.getId())) {
            fragment.onItemDeselected(doc);
        } else {
            fragment.onItemSelected(doc);
        }
        // Redrawn as not pending, so a toggled card loses the pending tint until it is bound
        // again.
        bindSelection(false);
    }
}
