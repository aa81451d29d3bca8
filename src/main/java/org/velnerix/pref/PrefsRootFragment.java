/*
 * Builds the first settings screen in code. For each key in LISTED_SCREENS it creates the page
 * fragment only to read its title, position and group, then adds a row whose click asks
 * PrefsActivity to open that key. Two switch rows and the About row follow, kept at the end by
 * their order values. No row persists a value of its own; the switches write through Prefs
 * setters.
 */
package org.velnerix.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.velnerix.R;

import java.util.function.Consumer;

/**
 * The first settings screen: one row per page, each opening its page, the switches that turn the
 * library's filters and the drive sync on, and the About row with the app version.
 */
public class PrefsRootFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getPreferenceManager().getContext();
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        for (int i = 0; i < PrefsActivity.LISTED_SCREENS.length; i++) {
            final String key = PrefsActivity.LISTED_SCREENS[i];
            // The fragment is only inspected here, and a fresh one is made when the row is
            // clicked. The cast requires every listed key to give a PrefPage.
            final PrefsActivity.PrefPage page = (PrefsActivity.PrefPage) PrefsActivity.createPage(key);
            final int position = page.getPosition() >= 0 ? page.getPosition() : i;

            final Preference row = new Preference(context);
            row.setKey(key);
            row.setPersistent(false);
            row.setTitle(page.getTitleRes());
            // The order is group slot times 100 plus position. An ungrouped page at list index 3
            // gets 3, and a page in group 0 with position 2 gets 102. A position of 100 or more
            // falls into the next group's range.
            row.setOrder((page.getGroupIndex() + 1) * 100 + position);
            // The host must be a PrefsActivity; the row's key is the screen key it opens.
            row.setOnPreferenceClickListener(pref -> {
                ((PrefsActivity) requireActivity()).openScreen(pref.getKey());
                return true;
            });
            screen.addPreference(row);
        }

        addSwitch(screen, "syncEnabled", R.string.prefs_sync, Prefs.get().syncEnabled, 1, Prefs::setSyncEnabled);
        addSwitch(screen, "filtersEnabled", R.string.prefs_filters, Prefs.get().filtersEnabled, 2, Prefs::setFiltersEnabled);

        final AboutReadEraPref about = new AboutReadEraPref(context);
        about.setTitle(R.string.prefs_about);
        // Integer.MAX_VALUE keeps About last, and the switches take the two order values just
        // below it.
        about.setOrder(Integer.MAX_VALUE);
        screen.addPreference(about);

        setPreferenceScreen(screen);
    }

    /** A switch row before About (fromEnd places it), saved through setter. */
    private static void addSwitch(PreferenceScreen screen, String key, int titleRes, boolean checked, int fromEnd,
                                  Consumer<Boolean> setter) {
        final SwitchPreferenceCompat row = new SwitchPreferenceCompat(screen.getContext());
        row.setKey(key);
        row.setPersistent(false);
        row.setTitle(titleRes);
        row.setChecked(checked);
        // fromEnd 1 gives MAX_VALUE - 1 for sync and fromEnd 2 gives MAX_VALUE - 2 for filters, so
        // the filters switch comes first, then sync, then About.
        row.setOrder(Integer.MAX_VALUE - fromEnd);
        // Returning true lets the switch show its new state once the setter has saved it.
        row.setOnPreferenceChangeListener((pref, value) -> {
            setter.accept((Boolean) value);
            return true;
        });
        screen.addPreference(row);
    }
}
