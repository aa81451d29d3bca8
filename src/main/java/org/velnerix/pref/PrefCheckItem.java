package org.velnerix.pref;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.velnerix.R;

/**
 * A checkable settings row (layout prefs_row) found in a page by its id. The divider under the
 * row shows when divider is true.
 */
public class PrefCheckItem {
    private final TextView title;
    private final TextView summary;
    private final CompoundButton check;

    public PrefCheckItem(View root, int viewId, boolean divider, View.OnClickListener listener) {
        final View row = root.findViewById(viewId);
        row.setOnClickListener(listener);
        title = row.findViewById(android.R.id.title);
        summary = row.findViewById(android.R.id.summary);
        check = row.findViewById(R.id.zr);
        row.findViewById(R.id.prefs_row_divider).setVisibility(divider ? View.VISIBLE : View.GONE);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setSummary(int resId) {
        summary.setText(resId);
        summary.setVisibility(View.VISIBLE);
    }

    public void setChecked(boolean checked) {
        check.setChecked(checked);
    }
}
