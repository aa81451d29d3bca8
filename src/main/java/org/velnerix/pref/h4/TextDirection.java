/*
 * Maps signed direction codes to three directions: magnitude 1 is left-to-right, 2 is
 * right-to-left and 3 is vertical. Every lookup below takes Math.abs first. The validate methods
 * produce negative codes from a language, and getLabel resolves its string on each call.
 */
package org.velnerix.pref.h4;

import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.book.LangUtils;
import org.velnerix.pref.DeviceUtil;

import cyrenor.android.utils.CyrenorUtils;

public enum TextDirection {
    LTR(1, R.string.a2o),
    RTL(2, R.string.a2p),
    VER(3, R.string.a2r);

    private final int code;
    private final int labelRes;

    TextDirection(final int code, final int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Returns -2 for a right-to-left language and -1 for anything else, so fromCode(-2) gives RTL
     * and fromCode(-1) gives LTR.
     */
    public static int validateFont(final String lang) {
        if (LangUtils.isRtl(lang)) {
            return -2;
        }

        return -1;
    }

    /**
     * Treats the getFullTitle value as the language. It returns -3 (vertical) only when hasPending
     * is true and that language supports vertical text. Otherwise it returns the validateFont
     * result, using the device language when the value is null.
     */
    public static int validateBookFont(final Book book) {
        final String bookLang = book.getFullTitle();
        if (book.hasPending() && LangUtils.supportsVertical(bookLang)) {
            return -3;
        }

        return validateFont(bookLang == null ? DeviceUtil.getLanguage() : bookLang);
    }

    /**
     * Throws for any magnitude outside 1 to 3, including 0.
     */
    public static TextDirection fromCode(final int typeCode) {
        final int code = Math.abs(typeCode);
        for (TextDirection type : TextDirection.values()) {
            if (type.code == code) {
                return type;
            }
        }

        throw new IllegalStateException("bad type:" + code);
    }

    public static boolean isRtlOrVertical(final int typeCode) {
        final int code = Math.abs(typeCode);
        if (code == TextDirection.RTL.code || code == TextDirection.VER.code) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same magnitude rule: 2, of either sign, gives true.
     */
    public static boolean isRtl(final int typeCode) {
        return Math.abs(typeCode) == TextDirection.RTL.code;
    }

    /**
     * Pages run from right to left for RTL and vertical text, the same rule as isRtlOrVertical.
     */
    public static boolean isReversed(final int typeCode) {
        return isRtlOrVertical(typeCode);
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return CyrenorUtils.getString(labelRes);
    }


}
