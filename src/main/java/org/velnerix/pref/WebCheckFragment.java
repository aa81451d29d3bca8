/*
 * Builds a vertical page with one row per SearchEngine, followed by the app list from the
 * CheckFragment base. Engine rows write Prefs.webSearchEngine and then re-check every engine row
 * from Prefs. The app checkboxes come from WebSearchHelper's app list and its default target, and
 * clicking one writes Prefs.webSearchApp.
 */
package org.velnerix.pref;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.velnerix.R;
import org.velnerix.book.AppInfo;
import org.velnerix.pref.h4.SearchEngine;
import org.velnerix.read.widget.WebSearchHelper;

/**
 * The web search page: one row per search engine, the chosen one checked, above the browsers and
 * web search apps, with the default one checked. Checking an app makes it the default; unchecking
 * the default clears it.
 */
public class WebCheckFragment extends CheckFragment {
    /**
     * Indexed by ordinal, one slot per engine.
     */
    private final OptionRow[] engineRows = new OptionRow[SearchEngine.values().length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        for (SearchEngine engine : SearchEngine.values()) {
            View view = inflater.inflate(R.layout.prefs_row, page, false);
            // All rows come from the same layout, so each one gets a fresh id before OptionRow is
            // built with it.
            view.setId(View.generateViewId());
            page.addView(view);
            // The listener captures its engine, saves it, and then re-checks every row from Prefs,
            // so only the saved engine stays checked.
            engineRows[engine.ordinal()] = new OptionRow(view, view.getId(), true, v -> {
                Prefs.setWebSearchEngine(engine);
                updateEngineChecks();
            });
            engineRows[engine.ordinal()].setTitle(engine.title);
        }
        // Checks the saved engine before the page is shown.
        updateEngineChecks();
        // The base class's view is built inside page and added below the engine rows.
        page.addView(super.onCreateView(inflater, page, savedInstanceState));
        return page;
    }

    private void updateEngineChecks() {
        for (SearchEngine engine : SearchEngine.values()) {
            engineRows[engine.ordinal()].setChecked(engine == Prefs.get().webSearchEngine);
        }
    }

    @Override
    protected List<AppInfo> getItems() {
        return WebSearchHelper.getAppList(activity);
    }

    @Override
    protected Set<String> getCheckedKeys() {
        AppInfo ai = WebSearchHelper.getDefaultTarget(activity);
        // The default target's package name, or an empty set when there is no default, so that no
        // app is checked.
        return ai == null ? Collections.<String>emptySet() : Collections.singleton(ai.packageName);
    }

    @Override
    public void onClick(View v) {
        AppInfo ai = (AppInfo) v.getTag();
        // A checked box stores the clicked app's toString form as the default; an unchecked box
        // stores null, which clears it. The checks are then refreshed.
        Prefs.setWebSearchApp(((CheckBox) v).isChecked() ? ai.toString() : null);
        updateChecks();
    }
}
