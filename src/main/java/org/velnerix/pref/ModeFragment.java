/*
 * Abstract page that offers four modes, numbered 0 to 3, as option rows. Subclasses supply the
 * stored mode, save a chosen one and name the preference target. Selecting a row calls
 * onModeSelected and then re-reads getMode to update the checks. Tapping a row icon looks for a
 * book in the background: first the current document, then the most recent, then any document.
 * Back on the UI thread it stores a preview for the target and opens the reader, or shows a toast
 * when no book exists.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velnerix.R;

import org.velnerix.book.Book;
import org.velnerix.migrate.Database;
import org.velnerix.pref.h4.PageDirection;
import org.velnerix.read.ReadActivity;

import cyrenor.android.utils.L;
import cyrenor.android.utils.Toaster;
import cyrenor.android.utils.UiHandler;

public abstract class ModeFragment extends Fragment implements PrefsActivity.PrefPage {

    private PrefsActivity activity;
    private View rootView;
    private OptionRow optionRow0;
    private OptionRow optionRow1;
    private OptionRow optionRow2;
    private OptionRow optionRow3;
    /**
     * Last mode read from getMode; it is refreshed before every checkmark update.
     */
    private int selected;

    private String titleFor(final int mode) {
        // Mode 0 has its own title; the other modes use a format string filled with the mode
        // number.
        return mode == 0 ? activity.getString(R.string.we) : activity.getString(R.string.wf, mode);
    }

    private OptionRow createOption(int id, final int descRes, final int mode) {
        OptionRow optionRow = new OptionRow(rootView, id, true,
                view -> onOptionSelected(mode, view));

        optionRow.setTitle(titleFor(mode));
        optionRow.setDescription(descRes);
        optionRow.setOnIconClick(this::onOpenClick);

        return optionRow;
    }

    private void onOptionSelected(int mode, View view) {
        onModeSelected(mode);
        // The checks follow getMode after the save, not the clicked mode, so they show what the
        // subclass actually stored.
        updateSelection();
    }

    protected abstract void onModeSelected(int mode);

    private void onOpenClick(View view) {
        startLoadBook();
    }

    private void onBookLoaded(Book loaded) {
        openBook(loaded);
    }

    private void loadCurrentBook() {
        Book loaded = null;
        try {
            Database db = Database.getInstance();
            loaded = db.findCurrentDoc();
            if (loaded == null)
                loaded = db.findRecentDoc();
            if (loaded == null)
                loaded = db.findAnyDoc();
        } catch (Throwable e) {
            // A failure before any book is found is reported and leaves loaded null, which
            // openBook turns into a toast.
            L.report(e);
        }

        // An effectively final copy is required for capture by the lambda.
        Book finalLoaded = loaded;
        UiHandler.runOnUi(() -> onBookLoaded(finalLoaded));
    }

    private void openBook(Book book) {
        UiHandler.checkUiThread();
        if (book == null) {
            Toaster.show(activity, R.string.l5);
            return;
        }

        boolean hasToc = book.getMeta().hasToc;
        PageDirection target = getPrefsTarget();
        // Stores a preview for this page's target, using the book's table-of-contents flag, before
        // the reader starts.
        ReadPrefs.setPreview(target, hasToc);

        ReadActivity.start(activity, book, 1);
    }

    protected abstract PageDirection getPrefsTarget();

    private void startLoadBook() {
        UiHandler.runInBackground(this::loadCurrentBook);
    }

    protected abstract int getMode();

    private void updateSelection() {
        selected = getMode();
        optionRow1.setChecked(selected == 1);
        optionRow1.setSubChecked(selected == 1);
        optionRow2.setChecked(selected == 2);
        optionRow2.setSubChecked(selected == 2);
        optionRow3.setChecked(selected == 3);
        optionRow3.setSubChecked(selected == 3);
        // The mode 0 row gets only the main check, never the sub check.
        optionRow0.setChecked(selected == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PrefsActivity) getActivity();
        selected = getMode();

        rootView = inflater.inflate(R.layout.il, container, false);

        if (rootView == null)
            throw new IllegalStateException();

        if (rootView != null) {
            int prefScreenPadding = getResources().getDimensionPixelSize(R.dimen.l4);
            rootView.setPadding(prefScreenPadding, rootView.getPaddingBottom(), prefScreenPadding, rootView.getPaddingBottom());
        }

        // The description of mode 1 depends on DeviceUtil.useAltText.
        if (DeviceUtil.useAltText()) {
            optionRow1 = createOption(R.id.a6h, R.string.w7, 1);
        } else {
            optionRow1 = createOption(R.id.a6h, R.string.w6, 1);
        }
        optionRow2 = createOption(R.id.a6i, R.string.w8, 2);
        optionRow3 = createOption(R.id.a6j, R.string.w9, 3);
        optionRow0 = createOption(R.id.a6l, R.string.wd, 0);

        updateSelection();

        return rootView;
    }

    @Override
    public int getTitleRes() {
        return R.string.wc;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the mode each time the page resumes, so the checks follow changes made while it
        // was hidden.
        updateSelection();
    }
}
