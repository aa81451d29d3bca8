/*
 * Builds the general settings page shown inside PrefsActivity. onCreateView inflates the layout,
 * wires the two theme items, the three navigation rows and four switch rows, and fills every
 * summary once. The update methods read Prefs and each helper's default target app, then write
 * into the TextViews captured in onCreateView, so they must not run before it. Later,
 * onEventMainThread compares the old and new prefs in each PrefsChangedEvent and recomputes only
 * the summaries whose inputs changed. It can be reached only between onResume, which registers
 * with EventBus, and onPause, which unregisters.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.velnerix.R;
import org.velnerix.book.AppInfo;
import org.velnerix.pref.h4.SearchEngine;
import org.velnerix.read.widget.DictionaryHelper;
import org.velnerix.read.widget.TranslationHelper;
import org.velnerix.read.widget.WebSearchHelper;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Settings page with the day/night theme choice and three rows that open the translation,
 * dictionary and web search screens. Each row shows a summary, and the summaries are kept current
 * through EventBus while the page is resumed.
 * Switch rows turn night dimming, the automatic translator, the dictionary look-up mode and the
 * library's simple mode on and off.
 */
public class GeneralPrefFragment extends Fragment implements PrefsActivity.PrefPage {

    private PrefCheckItem dayOption;
    private PrefCheckItem nightOption;
    /**
     * Set in onCreateView by casting the host activity, so a host that is not a PrefsActivity
     * fails there with ClassCastException.
     */
    private PrefsActivity activity;
    private TextView transSummary;
    private TextView dictSummary;
    private TextView webSummary;

    /**
     * Writes the choice, then rereads it through updateThemeChecks, so both items follow the
     * stored value and exactly one of them is checked.
     */
    private void selectDay(View view) {
        Prefs.setNightMode(false);
        updateThemeChecks();
    }

    private void selectNight(View view) {
        Prefs.setNightMode(true);
        updateThemeChecks();
    }

    private void openTransScreen(View view) {
        activity.openScreen("READERA_PREF_SCREEN_TRAN");
    }

    private void openDictScreen(View view) {
        activity.openScreen("READERA_PREF_SCREEN_DICT");
    }

    private void openWebScreen(View view) {
        activity.openScreen("READERA_PREF_SCREEN_WEB");
    }

    /**
     * Falls back to the R.string.sq text when DictionaryHelper finds no default target app;
     * otherwise it shows that app's label.
     */
    private void updateDictSummary() {
        final AppInfo info = DictionaryHelper.getDefaultTarget(activity);
        if (info == null) {
            dictSummary.setText(R.string.sq);
        } else {
            dictSummary.setText(info.label);
        }
    }

    private void updateThemeChecks() {
        final boolean nightMode = Prefs.get().nightMode;
        if (nightMode) {
            dayOption.setChecked(false);
            nightOption.setChecked(true);
        } else {
            dayOption.setChecked(true);
            nightOption.setChecked(false);
        }
    }

    /**
     * There are four cases. With automatic translation on, the R.string.mm text is formatted into
     * R.string.mn when there is no target app, or into R.string.a2y together with the app label.
     * With it off, the result is R.string.sq or just the label, as in the dictionary summary.
     */
    private void updateTransSummary() {
        final AppInfo ti = TranslationHelper.getDefaultTarget(activity);
        final String summary;
        if (Prefs.get().transAuto) {
            final String auto = activity.getString(R.string.mm);
            if (ti == null) {
                summary = activity.getString(R.string.mn, auto);
            } else {
                summary = activity.getString(R.string.a2y, auto, ti.label);
            }
        } else {
            if (ti == null) {
                summary = activity.getString(R.string.sq);
            } else {
                summary = ti.label;
            }
        }
        transSummary.setText(summary);
    }

    private void updateWebSummary() {
        final AppInfo search = WebSearchHelper.getDefaultTarget(activity);
        if (search == null) {
            webSummary.setText(R.string.sq);
        } else {
            // A target that handles ACTION_WEB_SEARCH is shown by its label alone. Any other
            // target is shown with the title of the search engine stored in prefs, formatted
            // through R.string.aeu.
            if (search.matchesAction(Intent.ACTION_WEB_SEARCH)) {
                webSummary.setText(search.label);
            } else {
                final SearchEngine engine = Prefs.get().webSearchEngine;
                final String summary = CyrenorUtils.formatString(R.string.aeu, search.label, engine.title);
                webSummary.setText(summary);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        activity = (PrefsActivity) getActivity();

        final View view = inflater.inflate(R.layout.iz, container, false);
        if (view == null) {
            throw new IllegalStateException();
        }

        final int pad = getResources().getDimensionPixelSize(R.dimen.l4);
        // Sets left and right to the l4 dimension and uses the layout's bottom padding for both
        // top and bottom, so the inflated top padding is replaced.
        view.setPadding(pad, view.getPaddingBottom(), pad, view.getPaddingBottom());

        dayOption = new PrefCheckItem(view, R.id.a7k, false, this::selectDay);
        dayOption.setTitle(R.string.a12);
        dayOption.setSummary(R.string.a11);

        nightOption = new PrefCheckItem(view, R.id.a7j, false, this::selectNight);
        nightOption.setTitle(R.string.a10);
        nightOption.setSummary(R.string.a0z);

        updateThemeChecks();

        final View trans = view.findViewById(R.id.a7l);
        trans.setOnClickListener(this::openTransScreen);
        // Hides the R.id.zr view and the widget frame so the row shows only a title and a summary.
        // The dictionary and web rows repeat the same setup.
        trans.findViewById(R.id.zr).setVisibility(View.GONE);
        trans.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
        ((TextView) trans.findViewById(android.R.id.title)).setText(R.string.a2x);
        transSummary = trans.findViewById(android.R.id.summary);
        updateTransSummary();

        final View dict = view.findViewById(R.id.a7i);
        dict.setOnClickListener(this::openDictScreen);
        dict.findViewById(R.id.zr).setVisibility(View.GONE);
        dict.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
        ((TextView) dict.findViewById(android.R.id.title)).setText(R.string.vr);
        dictSummary = dict.findViewById(android.R.id.summary);
        updateDictSummary();

        final View web = view.findViewById(R.id.a7m);
        web.setOnClickListener(this::openWebScreen);
        web.findViewById(R.id.zr).setVisibility(View.GONE);
        web.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
        ((TextView) web.findViewById(android.R.id.title)).setText(R.string.ey);
        webSummary = web.findViewById(android.R.id.summary);
        updateWebSummary();

        // Each switch row gets a getter and a setter on Prefs for one boolean. The getter calls
        // Prefs.get() each time it runs instead of holding a captured value.
        OptionRow.switchRow(view, R.id.prefs_night_dim, R.string.prefs_night_dim, () -> Prefs.get().nightDim, Prefs::setNightDim);
        OptionRow.switchRow(view, R.id.prefs_trans_auto, R.string.prefs_trans_auto, () -> Prefs.get().transAuto, Prefs::setTransAuto);
        OptionRow.switchRow(view, R.id.prefs_dict_lookup, R.string.prefs_dict_lookup, () -> Prefs.get().dictLookupMode, Prefs::setDictLookupMode);
        OptionRow.switchRow(view, R.id.prefs_simple_mode, R.string.prefs_simple_mode, () -> Prefs.get().simpleMode, Prefs::setSimpleMode);

        return view;
    }

    /**
     * EventBus calls this on the main thread for each PrefsChangedEvent posted while the page is
     * registered. The translation summary depends on transApp and transAuto, and the web summary
     * on webSearchApp and webSearchEngine, so each is refreshed when either of its inputs differs.
     * App fields are compared with equals, the others with != .
     */
    public void onEventMainThread(final PrefsChangedEvent ev) {
        if (!ev.oldPrefs.transApp.equals(ev.newPrefs.transApp)) {
            updateTransSummary();
        }
        if (ev.oldPrefs.transAuto != ev.newPrefs.transAuto) {
            updateTransSummary();
        }

        if (!ev.oldPrefs.dictApp.equals(ev.newPrefs.dictApp)) {
            updateDictSummary();
        }

        if (!ev.oldPrefs.webSearchApp.equals(ev.newPrefs.webSearchApp)) {
            updateWebSummary();
        }
        if (ev.oldPrefs.webSearchEngine != ev.newPrefs.webSearchEngine) {
            updateWebSummary();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so no event reaches these views while the page is
        // paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the theme items from Prefs each time the page comes back to the front, before
        // events start arriving again.
        updateThemeChecks();
        EventBus.getDefault().register(this);
    }

    @Override
    public int getTitleRes() {
        return R.string.a13;
    }

    @Override
    public int getPosition() {
        return 0;
    }
}
