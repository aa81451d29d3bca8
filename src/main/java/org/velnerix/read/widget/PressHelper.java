/*
 * Simulates a press on a view at a touch point and later releases it: press makes the view
 * clickable, enabled and pressed, and release undoes all three, leaving the view disabled.
 */
package org.velnerix.read.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

class PressHelper {

    protected void press(View v, int x, int y) {
        // Either coordinate negative leaves the view untouched.
        if (x < 0 || y < 0) {
            return;
        }

        v.setClickable(true);
        v.setEnabled(true);

        final Drawable background = v.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            // Places the ripple's origin at the given point, so it spreads from the touch
            // position.
            background.setHotspot(x, y);
            v.setPressed(true);
        } else {
            v.setPressed(true);
        }
    }

    protected void release(View v) {
        final Drawable background = v.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            v.setPressed(false);
        } else {
            v.setPressed(false);
        }
        v.setEnabled(false);
        v.setClickable(false);
    }
}
