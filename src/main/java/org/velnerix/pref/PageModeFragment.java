package org.velnerix.pref;

import org.velnerix.pref.h4.PageDirection;

/**
 * The page mode page: modes 0 to 3, saved as Prefs.pageMode. The preview opens the reader in the
 * page direction of the chosen mode (mode 3 scrolls).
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
        return Prefs.get().pageMode == 3 ? PageDirection.VERTICAL : PageDirection.HORIZONTAL;
    }
}
