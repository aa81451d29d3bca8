/*
 * Shows a four-way choice of reading-progress style and stores the one tapped. onCreateView reads
 * the current style once through getProgressStyle and checks the matching item. Each click handler
 * passes its style to setProgressStyle and then calls the activity's onBackPressed, so making a
 * choice also closes the page. Subclasses decide where the style is read and written. Because
 * PrefPage requires getPosition and this class does not implement it, subclasses must supply it
 * too.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velnerix.R;
import org.velnerix.pref.h4.ProgressStyle;

public abstract class ProgressStylePrefFragment extends Fragment implements PrefsActivity.PrefPage {
    private PrefCheckItem dotLineOption;
    private PrefCheckItem pageNumberOption;
    private PrefCheckItem percentOption;
    private PrefCheckItem noneOption;

    /**
     * Stores the style before leaving, so the choice is saved by the time the page closes. The
     * other three handlers follow the same order.
     */
    private void onDotLineClicked(final View view) {
        setProgressStyle(ProgressStyle.DOT_ON_LINE);
        getActivity().onBackPressed();
    }

    private void onPageNumberClicked(final View view) {
        setProgressStyle(ProgressStyle.PAGE_NUMBER);
        getActivity().onBackPressed();
    }

    private void onPercentClicked(final View view) {
        setProgressStyle(ProgressStyle.PERCENT_READ);
        getActivity().onBackPressed();
    }

    private void onNoneClicked(final View view) {
        setProgressStyle(ProgressStyle.NONE);
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ip, container, false);
        if (view == null) {
            throw new IllegalStateException();
        }

        final int pad = getResources().getDimensionPixelSize(R.dimen.l4);
        view.setPadding(pad, view.getPaddingBottom(), pad, view.getPaddingBottom());

        // Read only once. If it is null, no item is checked. The checks are never updated
        // afterwards because every click closes the page.
        final ProgressStyle ps = getProgressStyle();

        dotLineOption = new PrefCheckItem(view, R.id.a6v, true, this::onDotLineClicked);
        dotLineOption.setTitle(R.string.x4);
        dotLineOption.setSummary(R.string.x5);
        dotLineOption.setChecked(ps == ProgressStyle.DOT_ON_LINE);


        pageNumberOption = new PrefCheckItem(view, R.id.a6x, true, this::onPageNumberClicked);
        pageNumberOption.setTitle(R.string.x_);
        pageNumberOption.setSummary(R.string.xa);
        pageNumberOption.setChecked(ps == ProgressStyle.PAGE_NUMBER);


        percentOption = new PrefCheckItem(view, R.id.a6y, true, this::onPercentClicked);
        percentOption.setTitle(R.string.xc);
        percentOption.setSummary(R.string.xd);
        percentOption.setChecked(ps == ProgressStyle.PERCENT_READ);

        // The None item gets no summary, unlike the other three.
        noneOption = new PrefCheckItem(view, R.id.a6w, false, this::onNoneClicked);
        noneOption.setTitle(R.string.x7);
        noneOption.setChecked(ps == ProgressStyle.NONE);

        return view;
    }

    @Override
    public int getTitleRes() {
        return R.string.x2;
    }

    abstract protected ProgressStyle getProgressStyle();

    abstract protected void setProgressStyle(final ProgressStyle progressStyle);

}
