/*
 * Makes a new drawable from the source's shared constant state, then mutates it so that later
 * changes stay on the copy.
 */
package cyrenor.android.utils;

import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * An independent copy: tint and alpha set on it do not reach the original or other copies.
     */
    public static Drawable copy(Drawable drawable) {
        return drawable.getConstantState().newDrawable().mutate();
    }
}
