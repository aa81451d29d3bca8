/*
 * Check list of translation apps built from TranslationHelper. Ticked items are the enabled ones,
 * keyed by package name. Each click moves the clicked package between the stored enabled and
 * ignored sets.
 */
package org.velnerix.pref;

import android.view.View;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.book.AppInfo;
import org.velnerix.read.widget.TranslationHelper;

import cyrenor.android.utils.L;

public class TranCheckFragment extends CheckFragment {

    @Override
    protected List<AppInfo> getItems() {
        return TranslationHelper.getTrans(activity);
    }

    @Override
    protected Set<String> getCheckedKeys() {
        // The package names of enabled translators become the checked keys.
        final Set<String> keys = new HashSet<>();
        final List<AppInfo> ais = TranslationHelper.getEnabledTrans(activity);

        for (AppInfo ai : ais) {
            keys.add(ai.packageName);
        }

        return keys;
    }

    @Override
    public void onClick(View v) {
        if (App.DEBUG)
            L.log("PrefsCheckTranFrag onClick");

        AppInfo ai = (AppInfo) v.getTag();
        CheckBox chbox = (CheckBox) v;

        // Works on copies; both sets are saved together at the end through setTranApps.
        Set<String> apps = new HashSet<>(Prefs.get().tranApps);
        Set<String> ign = new HashSet<>(Prefs.get().tranIgnored);
        AppInfo cti = TranslationHelper.getDefaultTarget(activity);

        if (chbox.isChecked()) {
            ign.remove(ai.packageName);
            apps.add(ai.packageName);
        } else {
            apps.remove(ai.packageName);
            ign.add(ai.packageName);

            // Disabling the current default translator also clears the current translation target,
            // so it never points at a disabled app.
            if (cti != null && ai.packageName.equals(cti.packageName)) {
                Prefs.setCurrentTran(null);
            }
        }

        Prefs.setTranApps(apps, ign);
    }

}
