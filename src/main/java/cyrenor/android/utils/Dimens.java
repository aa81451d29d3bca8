/*
 * Converts between dp and px with the system display density, rounding to the nearest integer.
 */
package cyrenor.android.utils;

import android.content.res.Resources;

/**
 * Display metrics read from the system resources, so they are usable before any context is set.
 */
public final class Dimens {
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    public static final int screenWidthDp = Resources.getSystem().getConfiguration().screenWidthDp;

    private Dimens() {
    }

    public static int dpToPx(float dp) {
        // For example, at density 1.5, dpToPx(3) is 4.5 rounded to 5.
        return Math.round(dp * density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / density);
    }
}
