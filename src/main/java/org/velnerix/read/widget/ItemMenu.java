/*
 * Builds popup menus for a library book card and for a review on the document info screen, marking
 * the item as selected before the popup shows. Each click listener checks one id and sends any
 * other item to the remaining action. Copying writes plain text to the clipboard and shows a
 * toast. Deleting a review runs in the background, posts a DocUpdatedEvent for its document and
 * reloads the bound info screen. bindActivity must therefore be called before a delete for that
 * screen to refresh.
 */
package org.velnerix.read.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import org.velnerix.AboutDocActivity;
import org.velnerix.R;
import org.velnerix.book.BookEntry;
import org.velnerix.book.Review;
import org.velnerix.event.DocUpdatedEvent;
import org.velnerix.library.DocSection;
import org.velnerix.library.SelectionHost;
import org.velnerix.migrate.Database;
import org.velnerix.widget.BaseActivity;

import cyrenor.android.utils.UiHandler;

import de.greenrobot.event.EventBus;

/**
 * The item menus: a book entry's menu (a library card) and a review's menu (the document info
 * screen). Opening a menu marks its item in the section that shows it.
 */
public class ItemMenu {
    private static final int ITEM_ABOUT = 1;
    private static final int ITEM_COPY = 2;
    private static final int ITEM_DELETE = 3;

    private final BaseActivity activity;
    private final DocSection section;
    private AboutDocActivity aboutActivity;
    /**
     * Set on every showBookMenu call and read in its click listener, so it holds the entry of the
     * most recently opened menu.
     */
    private BookEntry book;

    public ItemMenu(BaseActivity activity, SelectionHost selection, DocSection section) {
        this.activity = activity;
        this.section = section;
    }

    /** The book entry the card shows now; its menu acts on it. */
    public void bindBook(BookEntry book) {
        this.book = book;
    }

    /** The info screen whose reviews this menu edits; it is reloaded after a change. */
    public void bindActivity(AboutDocActivity activity) {
        this.aboutActivity = activity;
    }

    /** About the document, or copy the entry's text. */
    public void showBookMenu(View anchor, DocSection host, BookEntry b) {
        bindBook(b);
        // The host passed in marks the entry, not the section field.
        host.onSelected(b);

        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(Menu.NONE, ITEM_ABOUT, Menu.NONE, R.string.item_menu_about);
        popup.getMenu().add(Menu.NONE, ITEM_COPY, Menu.NONE, R.string.item_menu_copy);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == ITEM_ABOUT) {
                AboutDocActivity.start(activity, book.docId);
            } else {
                // Copies the title alone, or the title with the subtitle on a second line when
                // there is one.
                copy(book.subtitle != null ? book.title + "\n" + book.subtitle : book.title);
            }
            // Returning true marks the click as handled.
            return true;
        });
        popup.show();
    }

    /** Copy the review's text, or delete the review. */
    public void showReviewMenu(View anchor, final Review review) {
        section.onSelected(review);

        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(Menu.NONE, ITEM_COPY, Menu.NONE, R.string.item_menu_copy);
        popup.getMenu().add(Menu.NONE, ITEM_DELETE, Menu.NONE, R.string.item_menu_delete);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == ITEM_COPY) {
                copy(review.text);
            } else {
                deleteReview(review);
            }
            return true;
        });
        popup.show();
    }

    private void deleteReview(final Review review) {
        // The database delete and the event post run off the UI thread.
        UiHandler.runInBackground(() -> {
            Database.getInstance().deleteReview(review.id);
            EventBus.getDefault().post(new DocUpdatedEvent(review.docId));
            if (aboutActivity != null) {
                aboutActivity.reload();
            }
        });
    }

    private void copy(String text) {
        final ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets a null label; only its text is used.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        Toast.makeText(activity, R.string.item_menu_copied, Toast.LENGTH_SHORT).show();
    }
}
