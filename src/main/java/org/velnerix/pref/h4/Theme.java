/*
 * Defines the reading color themes. Each has a dark flag, background, text and hint colors, a
 * label resolved once at enum initialization, and a description resolved on every getDescription
 * call.
 */
package org.velnerix.pref.h4;

import android.graphics.Color;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public enum Theme implements Labeled {
    DAY(false, Color.WHITE, Color.BLACK, 0xffaaaaaa, R.string.uy, R.string.a1),
    NIGHT(true, 0xff000000, 0xffa1a1a1, 0xff5a5a5a, R.string.v3, R.string.a2),
    NIGHT_CONTRAST(true, 0xff000000, Color.WHITE, 0xff5a5a5a, R.string.v2, R.string.a3),
    SEPIA(false, 0xfff0dec7, 0xff644d32, 0xffb8a38a, R.string.v6, R.string.a4),
    SEPIA_CONTRAST(false, 0xfff0dec7, Color.BLACK, 0xffb8a38a, R.string.v5, R.string.a5),
    TWILIGHT(true, 0xff2b2b2b, 0xffa9b7c6, 0xff5a5a5a, R.string.v7, R.string.a6),
    CONSOLE(true, Color.BLACK, 0xff008000, 0xff5a5a5a, R.string.ux, R.string.a0);

    public final boolean dark;
    /**
     * Packed ARGB ints as used by android.graphics.Color; the 0xff prefix makes each color fully
     * opaque.
     */
    public final int backgroundColor, textColor, hintColor;
    private final String label;
    private final int descriptionRes;

    Theme(final boolean dark, final int backgroundColor, final int textColor, final int hintColor, final int labelRes,
          final int descriptionRes) {
        this.label = CyrenorUtils.getString(labelRes);
        this.dark = dark;
        this.textColor = textColor;
        this.hintColor = hintColor;
        this.backgroundColor = backgroundColor;
        this.descriptionRes = descriptionRes;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return CyrenorUtils.getString(descriptionRes);
    }

    /**
     * True when this constant is among the arguments. An empty call returns false, and a null
     * array throws NullPointerException.
     */
    public boolean isAnyOf(final Theme... list) {
        for (final Theme item : list) {
            if (item == this) {
                return true;
            }
        }

        return false;
    }

}
