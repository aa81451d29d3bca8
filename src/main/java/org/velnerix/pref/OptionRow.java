/*
 * Wraps one inflated settings row. The constructor looks the row up by id, wires its click
 * listener and keeps its child views, and the setters then change those children. switchRow builds
 * a row bound to a boolean setting through a getter and a setter.
 */
package org.velnerix.pref;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.velnerix.R;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * An option row (layout prefs_row) found in a page by its id: title, description, check mark and
 * an optional icon button, which is dimmed unless the row is sub-checked. The divider under the
 * row shows when divider is true.
 */
public class OptionRow {
    private final TextView title;
    private final TextView description;
    /**
     * switchRow's click handler finds this same view again by R.id.zr from the clicked row.
     */
    private final CompoundButton check;
    private final View icon;

    public OptionRow(View root, int viewId, boolean divider, View.OnClickListener listener) {
        // The row must exist under root with this id and hold all the child ids looked up below,
        // or a lookup returns null and later calls fail.
        final View row = root.findViewById(viewId);
        row.setOnClickListener(listener);
        title = row.findViewById(android.R.id.title);
        description = row.findViewById(android.R.id.summary);
        check = row.findViewById(R.id.zr);
        icon = row.findViewById(R.id.prefs_row_icon);
        row.findViewById(R.id.prefs_row_divider).setVisibility(divider ? View.VISIBLE : View.GONE);
    }

    /**
     * A switch row for a boolean setting: checked as value is, and a click saves the opposite
     * through setter (a Prefs setter) and checks the row as the setting now is.
     */
    public static void switchRow(View root, int viewId, int titleRes, BooleanSupplier value, Consumer<Boolean> setter) {
        // The value is read again after the setter runs, so the mark shows the stored value rather
        // than a locally flipped one. This works because Prefs setters publish the new snapshot
        // before they return. Example: value true, so setter(false) runs and the mark is set to
        // false.
        final OptionRow row = new OptionRow(root, viewId, true, v -> {
            setter.accept(!value.getAsBoolean());
            ((CompoundButton) v.findViewById(R.id.zr)).setChecked(value.getAsBoolean());
        });
        row.setTitleRes(titleRes);
        // The initial state comes from the same supplier that the click handler reads.
        row.setChecked(value.getAsBoolean());
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitleRes(int resId) {
        title.setText(resId);
    }

    public void setDescription(int resId) {
        description.setText(resId);
        // The description is shown at the moment its text is set.
        description.setVisibility(View.VISIBLE);
    }

    public void setOnIconClick(View.OnClickListener listener) {
        icon.setOnClickListener(listener);
        // The icon is made visible only when a listener is given here.
        icon.setVisibility(View.VISIBLE);
    }

    public void setChecked(boolean checked) {
        check.setChecked(checked);
    }

    public void setSubChecked(boolean subChecked) {
        // The icon has full opacity when sub-checked and 0.4 otherwise, and it stays clickable
        // either way.
        icon.setAlpha(subChecked ? 1f : 0.4f);
    }
}
