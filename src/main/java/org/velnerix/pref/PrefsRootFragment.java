package org.velnerix.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.velnerix.R;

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
            final PrefsActivity.PrefPage page = (PrefsActivity.PrefPage) PrefsActivity.createPage(key);
            final int position = page.getPosition() >= 0 ? page.getPosition() : i;

            final Preference row = new Preference(context);
            row.setKey(key);
            row.setPersistent(false);
            row.setTitle(page.getTitleRes());
            row.setOrder((page.getGroupIndex() + 1) * 100 + position);
            row.setOnPreferenceClickListener(pref -> {
                ((PrefsActivity) requireActivity()).openScreen(pref.getKey());
                return true;
            });
            screen.addPreference(row);
        }

        final SwitchPreferenceCompat sync = new SwitchPreferenceCompat(context);
        sync.setKey("syncEnabled");
        sync.setPersistent(false);
        sync.setTitle(R.string.prefs_sync);
        sync.setChecked(Prefs.get().syncEnabled);
        sync.setOrder(Integer.MAX_VALUE - 1);
        sync.setOnPreferenceChangeListener((pref, value) -> {
            Prefs.setSyncEnabled((Boolean) value);
            return true;
        });
        screen.addPreference(sync);

        final SwitchPreferenceCompat filters = new SwitchPreferenceCompat(context);
        filters.setKey("filtersEnabled");
        filters.setPersistent(false);
        filters.setTitle(R.string.prefs_filters);
        filters.setChecked(Prefs.get().filtersEnabled);
        filters.setOrder(Integer.MAX_VALUE - 2);
        filters.setOnPreferenceChangeListener((pref, value) -> {
            Prefs.setFiltersEnabled((Boolean) value);
            return true;
        });
        screen.addPreference(filters);

        final AboutReadEraPref about = new AboutReadEraPref(context);
        about.setTitle(R.string.prefs_about);
        about.setOrder(Integer.MAX_VALUE);
        screen.addPreference(about);

        setPreferenceScreen(screen);
    }
}
