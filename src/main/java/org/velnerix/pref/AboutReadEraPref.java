/*
 * Preference whose summary is a formatted string resource filled with the app's version name;
 * every constructor builds it once, and getSummary returns it.
 */
package org.velnerix.pref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public class AboutReadEraPref extends Preference {
    /**
     * Guards initSummary so the summary string is built at most once per instance.
     */
    private boolean initialized;
    private String summary;

    public AboutReadEraPref(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSummary(context);
    }


    private void initSummary(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        summary = context.getString(R.string.bb, CyrenorUtils.versionName);
    }

    /**
     * Returns the stored string rather than the base class's summary, so a summary set through the
     * base class does not change what this returns.
     */
    @Override
    public CharSequence getSummary() {
        return summary;
    }

    public AboutReadEraPref(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSummary(context);
    }

    public AboutReadEraPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSummary(context);
    }

    public AboutReadEraPref(Context context) {
        super(context);
        initSummary(context);
    }

}
