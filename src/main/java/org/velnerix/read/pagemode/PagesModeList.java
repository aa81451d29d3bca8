/*
 * Reuses the spread layout with spreads turned off and VERTICAL as its layout, so slots stack
 * downward, each as tall as its tallest page plus a gap.
 */
package org.velnerix.read.pagemode;

import org.velnerix.pref.ViewPrefs;
import org.velnerix.pref.h4.PageDirection;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ReadSurface;

/** The pages as one vertical list, scrolled continuously. */
class PagesModeList extends PagesModeSpread {
    PagesModeList(final ReadActivity activity, final ReadSurface view, final boolean scalable, final ViewPrefs prefs) {
        super(activity, view, scalable, false, prefs);
    }

    @Override
    protected PageDirection getLayout() {
        return PageDirection.VERTICAL;
    }
}
