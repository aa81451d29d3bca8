package org.velnerix.pref;

import android.view.View;
import android.widget.CheckBox;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.velnerix.book.AppInfo;
import org.velnerix.read.widget.WebSearchHelper;

/**
 * The web search page: the browsers and web search apps, with the default one checked. Checking
 * an app makes it the default; unchecking the default clears it.
 */
public class WebCheckFragment extends CheckFragment {

    @Override
    protected List<AppInfo> getItems() {
        return WebSearchHelper.getAppList(activity);
    }

    @Override
    protected Set<String> getCheckedKeys() {
        AppInfo ai = WebSearchHelper.getDefaultTarget(activity);
        return ai == null ? Collections.<String>emptySet() : Collections.singleton(ai.packageName);
    }

    @Override
    public void onClick(View v) {
        AppInfo ai = (AppInfo) v.getTag();
        Prefs.setWebSearchApp(((CheckBox) v).isChecked() ? ai.toString() : null);
        updateChecks();
    }
}
