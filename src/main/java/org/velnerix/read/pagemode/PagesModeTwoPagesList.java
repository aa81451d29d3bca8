/*
 * Lists pages vertically as the base list mode does, but puts two pages in each slot by overriding
 * pagesPerSlot.
 */
package org.velnerix.read.pagemode;

import org.velnerix.pref.ViewPrefs;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ReadSurface;

/** A vertical list with two pages side by side in each row. */
class PagesModeTwoPagesList extends PagesModeList {
    PagesModeTwoPagesList(final ReadActivity activity, final ReadSurface view, final boolean scalable, final ViewPrefs prefs) {
        super(activity, view, scalable, prefs);
    }

    @Override
    protected int pagesPerSlot() {
        return 2;
    }
}
