/*
 * Hosts the settings screens. onCreate puts the page list into prefs_root and, on a fresh start,
 * opens the page named in the launch intent into prefs_page. Pages come from createPage by screen
 * key, and each open pushes one back-stack entry that back removes again. A back-stack listener
 * keeps the list's visibility and the window title in step with whichever page is on top.
 */
package org.velnerix.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.velnerix.R;
import org.velnerix.widget.BaseActivity;

/**
 * The settings screen. The list of pages (PrefsRootFragment, with the About row) stays underneath;
 * each page is a platform Fragment opened on top of it by its screen key and popped by back.
 * Activity results started by a page go back to that page through the platform fragment manager.
 */
public class PrefsActivity extends BaseActivity {

    /**
     * A settings page. The title names the page; the list of pages is ordered by group, then by
     * position (pages without a position keep their listed order).
     */
    public interface PrefPage {
        int getTitleRes();

        /**
         * -1 means no position, and the list then uses the page's index in LISTED_SCREENS instead.
         */
        default int getPosition() {
            return -1;
        }

        /**
         * -1 means no group; PrefsRootFragment turns it into group slot 0, so ungrouped pages sort
         * before every grouped one.
         */
        default int getGroupIndex() {
            return -1;
        }
    }

    /**
     * Intent extras that start writes and onCreate reads back.
     */
    private static final String EXTRA_SCREEN = "readera-pref-screen";
    private static final String EXTRA_FULLSCREEN = "readera-activity-fullscreen";

    /** The pages listed on the first screen, in this order. */
    static final String[] LISTED_SCREENS = {
            "READERA_PREF_SCREEN_GENERAL",
            "READERA_PREF_SCREEN_READER_MODE",
            "READERA_PREF_SCREEN_PAGE_MODE",
            "READERA_PREF_SCREEN_PROGRESS",
            "READERA_PREF_SCREEN_SCAN",
            "READERA_PREF_SCREEN_EXCL",
            "READERA_PREF_SCREEN_FONTS",
    };

    /**
     * Read from the launch intent in onCreate; pages read it through isFullscreen, as
     * ScanScopesFragment does when it sets up its view.
     */
    private boolean fullscreen;

    /**
     * Opens the settings; a known screen key opens that page over the list of pages.
     */
    public static void start(Activity activity, String screen, boolean fullscreen) {
        // A null or unknown screen key only shows the list, because openScreen ignores keys that
        // createPage does not know.
        Intent intent = new Intent(activity, PrefsActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_FULLSCREEN, fullscreen);
        activity.startActivity(intent);
    }

    /**
     * Builds a new fragment on every call, or returns null for a null or unknown key. Every key in
     * LISTED_SCREENS must give a PrefPage here, because PrefsRootFragment casts the result. The
     * TRAN, DICT and WEB keys are not listed and open only through start or openScreen.
     */
    static Fragment createPage(String key) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "READERA_PREF_SCREEN_GENERAL":
                return new GeneralPrefFragment();
            case "READERA_PREF_SCREEN_READER_MODE":
                return new ReaderModeFragment();
            case "READERA_PREF_SCREEN_PAGE_MODE":
                return new PageModeFragment();
            case "READERA_PREF_SCREEN_PROGRESS":
                return new ProgressStyleFragment();
            case "READERA_PREF_SCREEN_SCAN":
                return new ScanScopesFragment();
            case "READERA_PREF_SCREEN_EXCL":
                return new ExclFoldersFragment();
            case "READERA_PREF_SCREEN_FONTS":
                return new FontsFragment();
            case "READERA_PREF_SCREEN_TRAN":
                return CheckFragment.withTitle(new TranCheckFragment(), R.string.a2x);
            case "READERA_PREF_SCREEN_DICT":
                return CheckFragment.withTitle(new DictCheckFragment(), R.string.vr);
            case "READERA_PREF_SCREEN_WEB":
                return CheckFragment.withTitle(new WebCheckFragment(), R.string.ey);
            default:
                return null;
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Replaces whatever page is in prefs_page and pushes a back-stack entry named by key, so each
     * open adds one level that back removes. An unknown key changes nothing. The commit runs
     * later, not inside this call.
     */
    public void openScreen(String key) {
        Fragment page = createPage(key);
        if (page == null) {
            return;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.prefs_page, page)
                .addToBackStack(key)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreen = getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.prefs_activity);
        // Registered on every create, including a recreation, so a restored back stack still
        // drives the list's visibility and the title.
        getFragmentManager().addOnBackStackChangedListener(this::onPageChanged);

        // After a recreation the fragment managers restore the list and any open page themselves,
        // and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // commitNow puts the list in place at once, before the requested page is opened over
            // it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.prefs_root, new PrefsRootFragment())
                    .commitNow();
            openScreen(getIntent().getStringExtra(EXTRA_SCREEN));
            // openScreen only schedules its commit. Running it here lets the onPageChanged call
            // below already see the opened page and hide the list.
            getFragmentManager().executePendingTransactions();
        }
        // Sets visibility and title for the state just built or restored, which the listener alone
        // would not cover.
        onPageChanged();
    }

    /**
     * The list of pages is hidden while a page is open, and the title is the open page's title.
     */
    private void onPageChanged() {
        Fragment page = getFragmentManager().findFragmentById(R.id.prefs_page);
        // A page counts as open only when there is a back-stack entry and a fragment in
        // prefs_page. A page that is not a PrefPage keeps the general settings title.
        boolean pageOpen = getFragmentManager().getBackStackEntryCount() > 0 && page != null;
        findViewById(R.id.prefs_root).setVisibility(pageOpen ? View.GONE : View.VISIBLE);
        if (pageOpen && page instanceof PrefPage) {
            setTitle(((PrefPage) page).getTitleRes());
        } else {
            setTitle(R.string.prefs_title);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one page at a time; only when no page is open does the default back behaviour
        // finish the activity. The pop is asynchronous, and the listener updates the title once it
        // has run.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
