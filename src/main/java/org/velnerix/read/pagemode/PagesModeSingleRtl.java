/*
 * Builds PagesModeSpreadRtl with spreadAllowed false; all layout and paging come from that class.
 */
package org.velnerix.read.pagemode;

import org.velnerix.pref.ViewPrefs;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.ReadSurface;

/** One page a screen, turned from right to left. */
class PagesModeSingleRtl extends PagesModeSpreadRtl {
    PagesModeSingleRtl(final ReadActivity activity, final ReadSurface view, final boolean scalable, final ViewPrefs prefs) {
        super(activity, view, scalable, false, prefs);
    }
}
