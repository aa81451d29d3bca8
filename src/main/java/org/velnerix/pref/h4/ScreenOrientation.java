/*
 * Pairs each Android ActivityInfo orientation constant the app offers with a display label. The
 * labels are resolved once, when the enum initializes, and are not updated afterwards.
 */
package org.velnerix.pref.h4;

import android.content.pm.ActivityInfo;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public enum ScreenOrientation implements Labeled {
    UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, R.string.a02),
    FULL_SENSOR(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, R.string.zw),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, R.string.zz),
    REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, R.string.a01),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, R.string.zy),
    REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, R.string.a00);

    private final String label;
    public final int value;

    ScreenOrientation(final int value, final int labelRes) {
        this.value = value;
        this.label = CyrenorUtils.getString(labelRes);
    }

    /**
     * Linear search over the six values. Any other int, such as
     * ActivityInfo.SCREEN_ORIENTATION_SENSOR, returns null, which callers must handle.
     */
    public static ScreenOrientation fromValue(final int orientation) {
        for (ScreenOrientation item : ScreenOrientation.values()) {
            if (item.value == orientation) {
                return item;
            }
        }

        return null;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
