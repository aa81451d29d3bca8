/*
 * Check list of dictionary apps. Items come from DictionaryHelper, and the ticked ones are the
 * enabled dictionaries matched by package name. Each checkbox click moves that package between the
 * enabled and ignored sets stored in Prefs.
 */
package org.velnerix.pref;

import android.view.View;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.book.AppInfo;
import org.velnerix.read.widget.DictionaryHelper;

import cyrenor.android.utils.L;

public class DictCheckFragment extends CheckFragment {


    @Override
    protected List<AppInfo> getItems() {
        return DictionaryHelper.getDicts(activity);
    }

    @Override
    protected Set<String> getCheckedKeys() {
        final Set<String> keys = new HashSet<>();
        final List<AppInfo> ais = DictionaryHelper.getEnabledDicts(activity);

        for (AppInfo ai : ais) {
            keys.add(ai.packageName);
        }

        return keys;
    }

    @Override
    public void onClick(View v) {
        if (App.DEBUG) L.log("PrefsCheckDictFrag onClick");

        // The clicked view is the checkbox itself, which carries its AppInfo as its tag.
        AppInfo ai = (AppInfo) v.getTag();
        CheckBox chbox = (CheckBox) v;

        // Works on copies, so the current Prefs sets are not altered before setDictApps saves both
        // together.
        Set<String> apps = new HashSet<>(Prefs.get().dictApps);
        Set<String> ign = new HashSet<>(Prefs.get().dictIgnored);
        AppInfo cdi = DictionaryHelper.getDefaultTarget(activity);

        if (chbox.isChecked()) {
            ign.remove(ai.packageName);
            apps.add(ai.packageName);
        } else {
            apps.remove(ai.packageName);
            ign.add(ai.packageName);

            // Unticking the current default dictionary clears it, so the current dictionary is
            // never one that was just disabled.
            if (cdi != null && ai.packageName.equals(cdi.packageName)) {
                Prefs.setCurrentDict(null);
            }
        }

        Prefs.setDictApps(apps, ign);
    }

}
