/*
 * Holds the selection state of a screen and the popups that act on it and on selected text. Events
 * reach it on the main thread through the default EventBus, which it joins in its constructor.
 * Each SelectionChangedEvent is kept in selection, and the bar's buttons read that field only when
 * clicked, so they act on the newest selection. The bar is inflated once and afterwards only
 * updated and shown again. Both popups are BasePopup windows anchored to the activity's decor
 * view.
 */
package org.velnerix.library;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.velnerix.FilepickerActivity;
import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.event.SelectionChangedEvent;
import org.velnerix.event.SelectionClosedEvent;
import org.velnerix.pref.DeviceUtil;
import org.velnerix.read.widget.DictionaryHelper;
import org.velnerix.read.widget.TranslatePopup;
import org.velnerix.read.widget.TranslationHelper;
import org.velnerix.read.widget.WebSearchHelper;
import org.velnerix.service.DocsService;
import org.velnerix.service.RuriHelper;

/**
 * Hosts the multi-selection of a screen: while docs or folders are selected it shows a bar at the
 * bottom with their count, buttons that move the selected docs to the trash and move the selection
 * into a folder picked in FilepickerActivity (on storage only), and a close button. It follows the selection through the bus
 * (SelectionChangedEvent / SelectionClosedEvent) and leaves the bus once its activity is gone.
 */
public class SelectionHost {
    /**
     * Request code given to startActivityForResult when the move button opens FilepickerActivity.
     */
    public static final int REQUEST_MOVE = 63557;
    /**
     * Parallel to LANGUAGES: the popup item at index i maps to the language code at the same
     * index, so both arrays must keep the same length and order.
     */
    private static final int[] LANGUAGE_IDS = {R.id.z0, R.id.z1, R.id.z2, R.id.z3, R.id.z4, R.id.z5,
            R.id.z6, R.id.z8, R.id.z9, R.id.z_, R.id.zb, R.id.zc};
    private static final String[] LANGUAGES = {"ar", "de", "en", "es", "fr", "it", "ja", "pt", "ru",
            "th", "tr", "zh"};

    private final Activity activity;
    private BasePopup bar;
    private BasePopup textBar;
    private boolean selecting;
    /**
     * The last SelectionChangedEvent; it is null until the first one arrives, and it is read by
     * the bar's buttons and by moveTo.
     */
    private SelectionChangedEvent selection;

    public SelectionHost(Activity activity) {
        this.activity = activity;
        // The host stays on the bus until isGone finds its activity finishing or destroyed.
        EventBus.getDefault().register(this);
    }

    public boolean isShown() {
        return bar != null && bar.isShowing();
    }

    public void hide() {
        if (bar != null) {
            bar.dismiss();
        }
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Ends the selection on every screen that follows it.
     */
    public void clearSelection() {
        SelectionClosedEvent.post();
    }

    /**
     * Checked at the start of each event; once the activity is finishing or destroyed the host
     * unregisters, so later events no longer reach it.
     */
    private boolean isGone() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            EventBus.getDefault().unregister(this);
            return true;
        }
        return false;
    }

    public void onEventMainThread(SelectionChangedEvent event) {
        if (isGone()) {
            return;
        }
        // Docs and folders count together; for example, 3 doc ids and 2 paths show 5 and set
        // selecting.
        final int count = event.docIds.size() + event.paths.size();
        selecting = count > 0;
        selection = event;
        // Built only on the first event; the listeners set here read the field selection when
        // clicked, not the event of this call.
        if (bar == null) {
            bar = new BasePopup(activity, R.layout.library_selection_bar);
            // initViews must come before setClickListener, because it finds the close button that
            // setClickListener needs.
            bar.initViews();
            bar.setClickListener(v -> clearSelection());
            bar.contentView.findViewById(R.id.selection_delete).setOnClickListener(v -> {
                DocsService.trashDocs(selection.docIds);
                clearSelection();
            });
            bar.contentView.findViewById(R.id.selection_move).setOnClickListener(v ->
                    activity.startActivityForResult(new Intent(activity, FilepickerActivity.class), REQUEST_MOVE));
        }
        // Trashing handles docs only, so the button is hidden when only folders are selected.
        bar.contentView.findViewById(R.id.selection_delete)
                .setVisibility(event.docIds.isEmpty() ? View.GONE : View.VISIBLE);
        // Moving is offered only while the list the selection came from is a folder or storage
        // list.
        bar.contentView.findViewById(R.id.selection_move).setVisibility(
                event.current.getMode().isAny(LangInfo.Mode.DIR, LangInfo.Mode.STORAGE) ? View.VISIBLE : View.GONE);
        ((TextView) bar.contentView.findViewById(R.id.selection_count))
                .setText(activity.getString(R.string.library_selected, count));
        // On later events the bar is already up, so only its count and buttons change.
        if (!bar.isShowing()) {
            bar.show(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /** Moves the selected docs' files and folders into dir (the folder picked for REQUEST_MOVE). */
    public void moveTo(File dir) {
        // Out of all the docs and folders the event carries, keeps only those whose ids and paths
        // are still selected.
        final List<Book> docs = new ArrayList<>();
        for (Book doc : selection.docs) {
            if (selection.docIds.contains(doc.getId())) {
                docs.add(doc);
            }
        }
        final List<LangInfo> folders = new ArrayList<>();
        for (LangInfo folder : selection.folders) {
            if (selection.paths.contains(folder.getPath())) {
                folders.add(folder);
            }
        }
        // Moves from the list the selection was made in, then ends the selection.
        DocsService.moveDocs(docs, folders, selection.current, RuriHelper.getForDirectory(dir));
        clearSelection();
    }

    /**
     * The reader's actions for a selected text: look it up in a dictionary, translate it into a
     * language picked in TranslatePopup, or search the web for it.
     */
    public void showTextActions(String text) {
        // Dismisses any earlier text popup, so textBar tracks at most one.
        hideText();
        textBar = new BasePopup(activity, R.layout.read_text_actions);
        textBar.contentView.findViewById(R.id.lookup_dict).setOnClickListener(v -> {
            hideText();
            DictionaryHelper.processText(activity, text, true);
        });
        textBar.contentView.findViewById(R.id.lookup_web).setOnClickListener(v -> {
            hideText();
            WebSearchHelper.processText(activity, text, true);
        });
        textBar.contentView.findViewById(R.id.lookup_tran).setOnClickListener(v -> {
            hideText();
            // The translate popup replaces the action bar in textBar, so hideText dismisses it
            // from then on.
            textBar = TranslatePopup.createPopup(activity, 1, null);
            textBar.setClickListener(item -> {
                hideText();
                // Falls back to the device language when the clicked item is none of LANGUAGE_IDS;
                // for example, R.id.z2 sits at index 2 and gives "en".
                String language = DeviceUtil.getLanguage();
                for (int i = 0; i < LANGUAGE_IDS.length; i++) {
                    if (LANGUAGE_IDS[i] == item.getId()) {
                        language = LANGUAGES[i];
                    }
                }
                TranslationHelper.processText(activity, text, language, true);
            });
            textBar.show(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        });
        textBar.show(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Clears the field as well, so a second call does nothing.
     */
    public void hideText() {
        if (textBar != null) {
            textBar.dismiss();
            textBar = null;
        }
    }

    public void onEventMainThread(SelectionClosedEvent event) {
        if (isGone()) {
            return;
        }
        // Also reached through clearSelection, since this host listens to the event it posts.
        selecting = false;
        hide();
    }

    /**
     * A popup window over a screen, filled from a layout. Subclasses find their views in
     * initViews() and take their listeners in setClickListener().
     */
    public static class BasePopup {
        protected final Activity activity;
        protected final View contentView;
        protected final PopupWindow popupWindow;
        /** The popup's width in pixels, or a LayoutParams constant. */
        protected int width = ViewGroup.LayoutParams.MATCH_PARENT;
        /**
         * Stays null until initViews runs; setClickListener does nothing before that.
         */
        private View closeButton;

        public BasePopup(Activity activity, int layoutRes) {
            this.activity = activity;
            contentView = LayoutInflater.from(activity).inflate(layoutRes, null);
            // Starts by wrapping its content; show sets the width from the width field each time,
            // so a subclass may change width before showing.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        protected void initViews() {
            closeButton = contentView.findViewById(R.id.selection_close);
        }

        /**
         * Fills the popup's language items; only popups that list languages have any.
         */
        public void bindLanguages() {
        }

        /**
         * Puts the listener on the close button only, so popups whose layout has no
         * selection_close view ignore it.
         */
        public void setClickListener(View.OnClickListener listener) {
            if (closeButton != null) {
                closeButton.setOnClickListener(listener);
            }
        }

        public void setDismissListener(PopupWindow.OnDismissListener listener) {
            popupWindow.setOnDismissListener(listener);
        }

        public void show(View parent, int gravity, int x, int y) {
            popupWindow.setWidth(width);
            popupWindow.showAtLocation(parent, gravity, x, y);
        }

        public boolean isShowing() {
            return popupWindow.isShowing();
        }

        public void dismiss() {
            popupWindow.dismiss();
        }
    }
}
