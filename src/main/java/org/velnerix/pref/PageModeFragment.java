package org.velnerix.pref;

import org.velnerix.pref.h4.PageDirection;

/**
 * The page mode page: modes 0 to 3, saved as Prefs.pageMode. The reader, and the preview, page in
 * the direction of the chosen mode (Prefs.getDirection; mode 3 scrolls).
 */
public class PageModeFragment extends ModeFragment {

    @Override
    protected int getMode() {
        return Prefs.get().pageMode;
    }

    @Override
    protected void onModeSelected(int mode) {
        Prefs.setPageMode(mode);
    }

    @Override
    protected PageDirection getPrefsTarget() {
        return Prefs.getDirection(null);
    }
}
