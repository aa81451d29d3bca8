/*
 * A base page for choosing apps with check boxes. A subclass supplies the apps and the set of
 * package names to show checked, and handles clicks. The page title resource is kept in the
 * fragment arguments, which withTitle writes and getTitleRes reads. The boxes exist only while the
 * view does, so updateChecks may run only after onCreateView.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.Set;

import org.velnerix.R;
import org.velnerix.book.AppInfo;

/**
 * A page with one check box per app from getItems(), tagged with its AppInfo and checked when its
 * package is among getCheckedKeys(). Clicks go to the subclass's onClick.
 */
public abstract class CheckFragment extends Fragment implements View.OnClickListener, PrefsActivity.PrefPage {
    private static final String ARG_TITLE = "title";

    /**
     * Set in onCreateView and null before it.
     */
    protected PrefsActivity activity;
    /**
     * Holds only CheckBox children, each tagged with its AppInfo, and updateChecks relies on both.
     */
    private LinearLayout list;

    /**
     * Pages must be created through this method, because getTitleRes reads the title from these
     * arguments and getArguments() is null otherwise. It returns the same fragment so the call can
     * be chained.
     */
    static CheckFragment withTitle(CheckFragment fragment, int titleRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called once per view creation, and its order is the order of the boxes.
     */
    protected abstract List<AppInfo> getItems();

    /**
     * Package names of the apps to show checked. It is read again on every updateChecks call.
     */
    protected abstract Set<String> getCheckedKeys();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a PrefsActivity, or this cast fails.
        activity = (PrefsActivity) getActivity();
        ScrollView root = new ScrollView(activity);
        int pad = getResources().getDimensionPixelSize(R.dimen.l4);
        root.setPadding(pad, 0, pad, 0);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        for (AppInfo ai : getItems()) {
            CheckBox box = new CheckBox(activity);
            box.setText(ai.label);
            // The tag lets onClick and updateChecks map a box back to its app without a separate
            // list.
            box.setTag(ai);
            box.setOnClickListener(this);
            list.addView(box);
        }
        // The boxes are checked here rather than in the loop, so the same method also refreshes
        // them after a change.
        updateChecks();
        return root;
    }

    /** Sets each box from getCheckedKeys(). */
    protected void updateChecks() {
        // Example: for keys {"a.b"}, only the box whose AppInfo has packageName "a.b" ends up
        // checked, and every other box is unchecked.
        Set<String> keys = getCheckedKeys();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            box.setChecked(keys.contains(((AppInfo) box.getTag()).packageName));
        }
    }

    @Override
    public int getTitleRes() {
        return getArguments().getInt(ARG_TITLE);
    }
}
