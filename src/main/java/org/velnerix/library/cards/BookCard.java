/*
 * Binds one book entry to a list card and routes its button taps. bind must run before any click,
 * because onClick reads the stored entry, which the menu also receives through bindBook. The menu
 * button always opens the item menu. Other taps either clear an active selection or act on the
 * book: they jump into the reader at the book's position or show a dialog at that position.
 */
package org.velnerix.library.cards;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.velnerix.R;

import org.json.JSONException;
import org.velnerix.book.BookEntry;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.event.PositionJumpEvent;
import org.velnerix.library.SelectionHost;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ItemMenu;
import org.velnerix.widget.BaseActivity;
import org.velnerix.widget.Dialogs;

import cyrenor.android.utils.L;

public class BookCard extends BaseCard implements View.OnClickListener {
    private final TextView titleText;
    private final View menuButton;
    private final View actionButton;
    private final View openButton;
    private final TextView subtitleText;

    private BookEntry book;

    private final ItemMenu menu;
    private final SelectionHost selection;

    public BookCard(BaseActivity activity, View view) {
        super(activity, view);
        selection = host.getSelectionHost();
        menu = new ItemMenu(ownerActivity, selection, host);
        titleText = view.findViewById(R.id.ky);
        menuButton = view.findViewById(R.id.ku);
        actionButton = view.findViewById(R.id.a47);
        openButton = view.findViewById(R.id.kl);
        subtitleText = view.findViewById(R.id.a4c);

        view.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        openButton.setOnClickListener(this);

        if (DeviceUtil.isRtl()) {
            titleText.setGravity(Gravity.RIGHT);
            subtitleText.setGravity(Gravity.RIGHT);
        }
    }

    public void bind(BookEntry b, boolean heightAdjust, final String query) {
        book = b;
        menu.bindBook(book);

        setHighlightedText(titleText, book.title, query);
        setHighlightedText(subtitleText, book.subtitle, query);

        // The action button shows only for a non-null, non-empty subtitle; for example, a subtitle
        // of "" hides it.
        final boolean hasSubtitles = book.subtitle != null && !book.subtitle.isEmpty();
        final int visibility = hasSubtitles ? View.VISIBLE : View.GONE;
        actionButton.setVisibility(visibility);
        // heightAdjust affects only the open button's selected state here.
        openButton.setSelected(heightAdjust);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        // The menu button is checked before the selection test, so it works even while items are
        // being selected.
        if (id == R.id.ku) {
            menu.showBookMenu(v, host, book);
            return;
        }

        if (selection.isSelecting()) {
            selection.clearSelection();
            return;
        }

        if (id == R.id.kl) {
            // If building the position throws JSONException, the error is reported and no jump is
            // posted, but the reader still opens at the book's uri.
            try {
                PositionJumpEvent.postJump(new BookPosition(book), book.docId);
            } catch (JSONException e) {
                L.reportError(e, true);
            }
            ReadActivity.open(ownerActivity, book.getUri());
        } else if (id == R.id.a47) {
            try {
                Dialogs.showAtPosition(ownerActivity, book.getUri(), new BookPosition(book));
            } catch (JSONException e) {
                L.reportError(e, true);
            }
        } else {
            // Any other id is reported as an error without throwing.
            L.reportError(new IllegalStateException(), true);
        }
    }
}
