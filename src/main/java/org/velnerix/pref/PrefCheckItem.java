/*
 * Adds resource-id setters under other names that forward to OptionRow's setTitleRes and
 * setDescription. Construction is passed through unchanged.
 */
package org.velnerix.pref;

import android.view.View;

/**
 * A checkable settings row: an OptionRow under the names the settings pages call.
 */
public class PrefCheckItem extends OptionRow {

    public PrefCheckItem(View root, int viewId, boolean divider, View.OnClickListener listener) {
        super(root, viewId, divider, listener);
    }

    public void setTitle(int resId) {
        setTitleRes(resId);
    }

    public void setSummary(int resId) {
        setDescription(resId);
    }
}
