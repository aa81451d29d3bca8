package com.futuremind.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the FutureMind fast-scroll library's Utils (only the member the app calls).
 */
public class Utils {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
