/*
 * Supplies ModeFragment with the current Prefs.pageMode, the save step through Prefs.setPageMode
 * and the resulting page direction. It also adds five switch rows, each bound to one reader field
 * of Prefs through its getter and setter.
 */
package org.velnerix.pref;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velnerix.R;
import org.velnerix.pref.h4.PageDirection;

/**
 * The page mode page: modes 0 to 3, saved as Prefs.pageMode. The reader, and the preview, page in
 * the direction of the chosen mode (Prefs.getDirection; mode 3 scrolls).
 * Under the modes, switch rows for the two-page layout, page crop, the brightness swipe and the
 * e-ink refresh on touch.
 */
public class PageModeFragment extends ModeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The switch rows are found in the view the base class builds, so that layout must contain
        // these five ids.
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        // Each getter calls Prefs.get() again, so after a click the row reads the snapshot its own
        // setter just published rather than an older one.
        OptionRow.switchRow(root, R.id.prefs_two_pages, R.string.prefs_two_pages, () -> Prefs.get().twoPagesLayout, Prefs::setTwoPagesLayout);
        OptionRow.switchRow(root, R.id.prefs_auto_crop, R.string.prefs_auto_crop, () -> Prefs.get().autoCrop, Prefs::setAutoCrop);
        OptionRow.switchRow(root, R.id.prefs_smart_crop, R.string.prefs_smart_crop, () -> Prefs.get().smartCrop, Prefs::setSmartCrop);
        OptionRow.switchRow(root, R.id.prefs_brightness_gesture, R.string.prefs_brightness_gesture, () -> Prefs.get().brightnessGesture, Prefs::setBrightnessGesture);
        OptionRow.switchRow(root, R.id.prefs_refresh_on_touch, R.string.prefs_refresh_on_touch, () -> Prefs.get().refreshOnTouch, Prefs::setRefreshOnTouch);
        return root;
    }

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
        // getDirection does not read its format argument, so null is accepted. It gives VERTICAL
        // only for page mode 3.
        return Prefs.getDirection(null);
    }
}
