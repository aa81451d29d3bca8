/*
 * Restyles a MenuItem's title in place. setTitleColor colors the whole title, while setTitleIcon
 * appends the item's own icon, tinted, after the title text.
 */
package org.velnerix.library;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;

public class MenuTitleStyler {

    public static void setTitleColor(MenuItem mi, int color) {
        final SpannableString s = new SpannableString(mi.getTitle());
        // The span runs from 0 to length, so every character takes the color.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        mi.setTitle(s);
    }

    public static void setTitleIcon(MenuItem mi, int color) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(mi.getTitle()).append("     ").append("*");
        // The placeholder "*" sits after five spaces. For example, a 4-character title puts it at
        // index 9, and the ImageSpan below draws the icon over that one character.
        final int icoIndex = mi.getTitle().length() + 5;

        final Drawable icon = mi.getIcon();
        // With no icon or no constant state, the method returns and the title stays unchanged.
        if (icon == null || icon.getConstantState() == null) {
            return;
        }
        // Builds a new drawable and mutates it before tinting, so the tint does not change the
        // icon drawn elsewhere; below API 21 the icon stays untinted.
        final Drawable imageSpanDrawable = icon.getConstantState().newDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageSpanDrawable.mutate().setTint(color);
        }
        // ImageSpan draws within these bounds; the intrinsic size keeps the icon at its natural
        // size.
        imageSpanDrawable.setBounds(0, 0,
                imageSpanDrawable.getIntrinsicWidth(),
                imageSpanDrawable.getIntrinsicHeight());
        final ImageSpan imageSpan = new ImageSpan(imageSpanDrawable);
        ssb.setSpan(imageSpan, icoIndex, icoIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(ssb);
        mi.getActionView();
    }
}
