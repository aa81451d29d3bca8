/*
 * Links the base progress-style page to the app settings: it reads the style from the current
 * Prefs snapshot and saves changes through the static setter.
 */
package org.velnerix.pref;

import org.velnerix.pref.h4.ProgressStyle;

/**
 * The progress style page: the reader's progress style, saved as Prefs.progressStyle.
 */
public class ProgressStyleFragment extends ProgressStylePrefFragment {

    @Override
    protected ProgressStyle getProgressStyle() {
        return Prefs.get().progressStyle;
    }

    @Override
    protected void setProgressStyle(ProgressStyle progressStyle) {
        Prefs.setProgressStyle(progressStyle);
    }
}
