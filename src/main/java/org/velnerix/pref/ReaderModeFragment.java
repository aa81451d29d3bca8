/*
 * Page for choosing among three reader-mode states stored as two Prefs flags: on, on and full, or
 * off. Each row click saves its pair through setReaderMode, refreshes the checks and closes the
 * page with a back press.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velnerix.R;

public class ReaderModeFragment extends Fragment implements PrefsActivity.PrefPage {

    private OptionRow firstRow;
    private OptionRow secondRow;
    private OptionRow thirdRow;

    private void onFirstClick(View view) {
        Prefs.setReaderMode(true, false);
        updateRows();
        // The page closes right after saving, so one tap both chooses and leaves.
        getActivity().onBackPressed();
    }

    private void onSecondClick(View view) {
        Prefs.setReaderMode(true, true);
        updateRows();
        getActivity().onBackPressed();
    }

    private void onThirdClick(View view) {
        Prefs.setReaderMode(false, false);
        updateRows();
        getActivity().onBackPressed();
    }

    private void updateRows() {
        boolean full = Prefs.get().readerModeFull;
        boolean on = Prefs.get().readerModeOn;
        // Full counts only while on is set; full without on checks the third row, the same as off.
        if (full && on) {
            firstRow.setChecked(false);
            secondRow.setChecked(true);
            thirdRow.setChecked(false);
        } else if (on) {
            firstRow.setChecked(true);
            secondRow.setChecked(false);
            thirdRow.setChecked(false);
        } else {
            firstRow.setChecked(false);
            secondRow.setChecked(false);
            thirdRow.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.iy, container, false);

        if (rootView == null)
            throw new IllegalStateException();

        // Screen padding goes on the left and right, and the bottom padding is reused for the top.
        int prefScreenPadding = getResources().getDimensionPixelSize(R.dimen.l4);
        rootView.setPadding(prefScreenPadding, rootView.getPaddingBottom(), prefScreenPadding, rootView.getPaddingBottom());

        firstRow = new OptionRow(rootView, R.id.a6s, true, this::onFirstClick);
        firstRow.setTitleRes(R.string.xs);
        firstRow.setDescription(R.string.xr);

        secondRow = new OptionRow(rootView, R.id.a6q, true, this::onSecondClick);
        secondRow.setTitleRes(R.string.xo);
        secondRow.setDescription(R.string.xm);

        // Unlike the other two rows, the third row is built with false and gets no description.
        thirdRow = new OptionRow(rootView, R.id.a6r, false, this::onThirdClick);
        thirdRow.setTitleRes(R.string.xq);

        updateRows();

        return rootView;
    }

    @Override
    public int getTitleRes() {
        return R.string.xu;
    }

    @Override
    public int getGroupIndex() {
        return 0;
    }

}
