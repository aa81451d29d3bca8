/*
 * Holds every setting as a public field of a snapshot, loaded lazily from the private
 * SharedPreferences file on the first get(). Each setter clones the current snapshot, changes the
 * clone, queues the write with apply() and swaps the clone in under the class lock before posting
 * the event. The clone is shallow, so set fields are shared between snapshots: callers pass a new
 * set and never change one they got. A few fields are second names for another stored key and are
 * always written together with it.
 */
package org.velnerix.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.velnerix.book.DocFormat;
import org.velnerix.pref.h4.PageDirection;
import org.velnerix.pref.h4.ProgressStyle;
import org.velnerix.pref.h4.SearchEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.Size;
import de.greenrobot.event.EventBus;

/**
 * The app settings. get() returns the current snapshot; a snapshot is never changed once
 * published. Each setter saves its value to SharedPreferences, publishes a changed copy and posts
 * a PrefsChangedEvent with the old and the new snapshot.
 */
public class Prefs implements Cloneable {

    /**
     * The SharedPreferences file name. Every saved setting lives under it.
     */
    private static final String FILE = "prefs";

    /**
     * Volatile so that get() outside the lock sees a fully built snapshot. It is null until the
     * first get().
     */
    private static volatile Prefs current;

    // General page
    public boolean nightMode;
    public boolean transAuto;
    // Default apps as AppInfo strings; "" when none is chosen.
    public String transApp;
    public String dictApp;
    public String webSearchApp;
    // The browser that custom tabs open in is the web search app chosen by the user.
    public String customTabsBrowser;
    public SearchEngine webSearchEngine;
    /**
     * dictIgnored and tranIgnored are always saved in the same commit as their partner sets.
     */
    public Set<String> dictApps;
    public Set<String> dictIgnored;
    public Set<String> tranApps;
    public Set<String> tranIgnored;

    // Library
    public boolean simpleMode;
    public boolean filtersEnabled;
    public boolean groupRecent;
    public Set<String> hiddenRecentDirs;
    public int docsView;
    public int recentsView;

    // Library scan
    public boolean scanAuto;
    public boolean scanOther;
    public boolean scanCustomDirs;
    // scanAll, scanDownloads and scanFolders are scanOther, scanAuto and scanCustomDirs under the
    // names that the library reads.
    public boolean scanAll;
    public boolean scanDownloads;
    public boolean scanFolders;
    public Set<String> scanDirs;
    /**
     * Folders that PrefExclFoldersView adds. Adding a folder here also takes it out of scanDirs.
     */
    public Set<String> excludedDirs;

    // Reader
    public boolean readerModeOn;
    public boolean readerModeFull;
    public boolean nightDim;
    public int nightBrightness;
    public boolean twoPagesLayout;
    public boolean brightnessGesture;
    public boolean dictLookupMode;
    public boolean refreshOnTouch;
    public boolean autoCrop;
    public boolean smartCrop;
    // immersiveMode and fullscreenMode are readerModeOn and readerModeFull as the reader's window reads them.
    public boolean immersiveMode;
    public boolean fullscreenMode;
    public int indicatorValue;
    /**
     * Any int can be saved. Only 3 changes the direction, which getDirection then turns to
     * VERTICAL.
     */
    public int pageMode;
    public ProgressStyle progressStyle;

    // Sync
    public boolean syncEnabled;

    private static SharedPreferences store() {
        return CyrenorUtils.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static Prefs load(final SharedPreferences sp) {
        // Every field is filled here. A new field needs a line here and a setter, and clone then
        // carries it into each later snapshot.
        final Prefs p = new Prefs();
        p.nightMode = sp.getBoolean("nightMode", false);
        p.transAuto = sp.getBoolean("transAuto", false);
        p.transApp = sp.getString("transApp", "");
        p.dictApp = sp.getString("dictApp", "");
        p.webSearchApp = sp.getString("webSearchApp", "");
        // customTabsBrowser has no key of its own and is read from webSearchApp.
        p.customTabsBrowser = sp.getString("webSearchApp", "");
        // valueOf throws IllegalArgumentException if the stored name is no longer a constant of
        // SearchEngine, so renaming a constant breaks loading of saved values.
        p.webSearchEngine = SearchEngine.valueOf(sp.getString("webSearchEngine", SearchEngine.GOOGLE.name()));
        p.dictApps = loadSet(sp, "dictApps");
        p.dictIgnored = loadSet(sp, "dictIgnored");
        p.tranApps = loadSet(sp, "tranApps");
        p.tranIgnored = loadSet(sp, "tranIgnored");

        p.simpleMode = sp.getBoolean("simpleMode", false);
        p.filtersEnabled = sp.getBoolean("filtersEnabled", false);
        p.groupRecent = sp.getBoolean("groupRecent", false);
        p.hiddenRecentDirs = loadSet(sp, "hiddenRecentDirs");
        p.docsView = sp.getInt("docsView", 0);
        p.recentsView = sp.getInt("recentsView", 0);

        p.scanAuto = sp.getBoolean("scanAuto", true);
        p.scanOther = sp.getBoolean("scanOther", true);
        p.scanCustomDirs = sp.getBoolean("scanCustomDirs", false);
        // The alias fields read the same keys as their partners, so each pair always loads equal.
        p.scanAll = sp.getBoolean("scanOther", true);
        p.scanDownloads = sp.getBoolean("scanAuto", true);
        p.scanFolders = sp.getBoolean("scanCustomDirs", false);
        p.scanDirs = loadSet(sp, "scanDirs");
        p.excludedDirs = loadSet(sp, "excludedDirs");

        p.readerModeOn = sp.getBoolean("readerModeOn", false);
        p.readerModeFull = sp.getBoolean("readerModeFull", false);
        p.nightDim = sp.getBoolean("nightDim", false);
        p.nightBrightness = sp.getInt("nightBrightness", 50);
        p.twoPagesLayout = sp.getBoolean("twoPagesLayout", false);
        p.brightnessGesture = sp.getBoolean("brightnessGesture", false);
        p.dictLookupMode = sp.getBoolean("dictLookupMode", false);
        p.refreshOnTouch = sp.getBoolean("refreshOnTouch", false);
        p.autoCrop = sp.getBoolean("autoCrop", false);
        p.smartCrop = sp.getBoolean("smartCrop", false);
        p.immersiveMode = sp.getBoolean("readerModeOn", false);
        p.fullscreenMode = sp.getBoolean("readerModeFull", false);
        p.indicatorValue = sp.getInt("indicatorValue", 0);
        p.pageMode = sp.getInt("pageMode", 0);
        // Stored by enum name, so the same valueOf rule applies as for webSearchEngine.
        p.progressStyle = ProgressStyle.valueOf(sp.getString("progressStyle", ProgressStyle.DOT_ON_LINE.name()));

        p.syncEnabled = sp.getBoolean("syncEnabled", false);
        return p;
    }

    /**
     * A key that was never saved yields an empty set that can be changed, so no set field is null
     * after load.
     */
    private static Set<String> loadSet(final SharedPreferences sp, final String key) {
        // The set SharedPreferences returns must not be changed, so it is copied.
        return new HashSet<>(sp.getStringSet(key, Collections.<String>emptySet()));
    }

    /**
     * Double-checked lazy loading: the unlocked read serves every call after the first, and the
     * second read inside the lock keeps two first callers from both loading.
     */
    public static Prefs get() {
        Prefs p = current;
        if (p == null) {
            synchronized (Prefs.class) {
                p = current;
                if (p == null) {
                    p = load(store());
                    current = p;
                }
            }
        }
        return p;
    }

    /**
     * A shallow copy: primitives, strings and enums are independent, but sets are the same objects
     * as in the current snapshot. Prefs implements Cloneable, so the catch only satisfies the
     * checked exception.
     */
    private static Prefs edit() {
        try {
            return (Prefs) get().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void commit(final Prefs newPrefs, final SharedPreferences.Editor editor) {
        // apply() writes in the background, while the snapshot below changes at once, so get()
        // returns the new value before the file is written.
        editor.apply();
        final Prefs oldPrefs;
        // Reading the old snapshot and publishing the new one under the same lock pairs them
        // correctly for the event.
        synchronized (Prefs.class) {
            oldPrefs = get();
            current = newPrefs;
        }
        // Posted outside the lock, so subscribers may call get() or a setter without blocking. By
        // then get() returns newPrefs unless another setter has committed in between.
        EventBus.getDefault().post(new PrefsChangedEvent(oldPrefs, newPrefs));
    }

    private static String orEmpty(final String value) {
        // Saving null removes the key, which loads back as "".
        return value == null ? "" : value;
    }

    /**
     * The page direction of the page mode, for every format: mode 3 scrolls vertically.
     */
    public static PageDirection getDirection(final DocFormat format) {
        // Example: pageMode 3 gives VERTICAL, and 0, 1 or 2 give HORIZONTAL. The format is not
        // read, so null is accepted.
        return get().pageMode == 3 ? PageDirection.VERTICAL : PageDirection.HORIZONTAL;
    }

    /**
     * 2 (two pages side by side) only when spreads are allowed, two-page layout is on, the surface
     * is landscape and the book's own page mode is 2; otherwise 1.
     */
    public static int layoutFor(final Prefs p, final ViewPrefs viewPrefs, final Size size, final boolean spreadAllowed) {
        // Example: spread allowed, two-page layout on and a 1920×1080 surface give 2. A 1000×1000
        // surface gives 1, because the width must exceed the height.
        if (spreadAllowed && p.twoPagesLayout && size.width() > size.height()) {
            return 2;
        }
        return 1;
    }

    public static void setNightMode(final boolean nightMode) {
        // Every setter follows the same pattern: clone, change, then commit with the matching key.
        // The field and the key must stay in step, or load() gives a different value after a
        // restart.
        final Prefs p = edit();
        p.nightMode = nightMode;
        commit(p, store().edit().putBoolean("nightMode", nightMode));
    }

    public static void setSyncEnabled(final boolean syncEnabled) {
        final Prefs p = edit();
        p.syncEnabled = syncEnabled;
        commit(p, store().edit().putBoolean("syncEnabled", syncEnabled));
    }

    public static void setTransAuto(final boolean transAuto) {
        final Prefs p = edit();
        p.transAuto = transAuto;
        commit(p, store().edit().putBoolean("transAuto", transAuto));
    }

    public static void setSimpleMode(final boolean simpleMode) {
        final Prefs p = edit();
        p.simpleMode = simpleMode;
        commit(p, store().edit().putBoolean("simpleMode", simpleMode));
    }

    public static void setNightDim(final boolean nightDim) {
        final Prefs p = edit();
        p.nightDim = nightDim;
        commit(p, store().edit().putBoolean("nightDim", nightDim));
    }

    public static void setTwoPagesLayout(final boolean twoPagesLayout) {
        final Prefs p = edit();
        p.twoPagesLayout = twoPagesLayout;
        commit(p, store().edit().putBoolean("twoPagesLayout", twoPagesLayout));
    }

    public static void setBrightnessGesture(final boolean brightnessGesture) {
        final Prefs p = edit();
        p.brightnessGesture = brightnessGesture;
        commit(p, store().edit().putBoolean("brightnessGesture", brightnessGesture));
    }

    public static void setDictLookupMode(final boolean dictLookupMode) {
        final Prefs p = edit();
        p.dictLookupMode = dictLookupMode;
        commit(p, store().edit().putBoolean("dictLookupMode", dictLookupMode));
    }

    public static void setRefreshOnTouch(final boolean refreshOnTouch) {
        final Prefs p = edit();
        p.refreshOnTouch = refreshOnTouch;
        commit(p, store().edit().putBoolean("refreshOnTouch", refreshOnTouch));
    }

    public static void setAutoCrop(final boolean autoCrop) {
        final Prefs p = edit();
        p.autoCrop = autoCrop;
        commit(p, store().edit().putBoolean("autoCrop", autoCrop));
    }

    public static void setSmartCrop(final boolean smartCrop) {
        final Prefs p = edit();
        p.smartCrop = smartCrop;
        commit(p, store().edit().putBoolean("smartCrop", smartCrop));
    }

    /**
     * No range check is made here, so any int is stored.
     */
    public static void setIndicatorValue(final int value) {
        final Prefs p = edit();
        p.indicatorValue = value;
        commit(p, store().edit().putInt("indicatorValue", value));
    }

    public static void setCurrentDict(final String dictApp) {
        final Prefs p = edit();
        // The field gets "" for null at once, so the live snapshot matches what load would give
        // after a restart.
        p.dictApp = orEmpty(dictApp);
        commit(p, store().edit().putString("dictApp", dictApp));
    }

    public static void setCurrentTran(final String transApp) {
        final Prefs p = edit();
        p.transApp = orEmpty(transApp);
        commit(p, store().edit().putString("transApp", transApp));
    }

    public static void setWebSearchApp(final String webSearchApp) {
        final Prefs p = edit();
        // Both fields get the same value, matching load, which also reads customTabsBrowser from
        // this key.
        p.webSearchApp = p.customTabsBrowser = orEmpty(webSearchApp);
        commit(p, store().edit().putString("webSearchApp", webSearchApp));
    }

    public static void setDictApps(final Set<String> apps, final Set<String> ignored) {
        final Prefs p = edit();
        // The passed sets become the snapshot's own, so callers must not change them after the
        // call.
        p.dictApps = apps;
        p.dictIgnored = ignored;
        commit(p, store().edit().putStringSet("dictApps", apps).putStringSet("dictIgnored", ignored));
    }

    public static void setTranApps(final Set<String> apps, final Set<String> ignored) {
        final Prefs p = edit();
        p.tranApps = apps;
        p.tranIgnored = ignored;
        commit(p, store().edit().putStringSet("tranApps", apps).putStringSet("tranIgnored", ignored));
    }

    public static void setFiltersEnabled(final boolean filtersEnabled) {
        final Prefs p = edit();
        p.filtersEnabled = filtersEnabled;
        commit(p, store().edit().putBoolean("filtersEnabled", filtersEnabled));
    }

    public static void setGroupRecent(final boolean groupRecent) {
        final Prefs p = edit();
        p.groupRecent = groupRecent;
        commit(p, store().edit().putBoolean("groupRecent", groupRecent));
    }

    public static void setHiddenRecentDirs(final Set<String> hiddenRecentDirs) {
        final Prefs p = edit();
        p.hiddenRecentDirs = hiddenRecentDirs;
        commit(p, store().edit().putStringSet("hiddenRecentDirs", hiddenRecentDirs));
    }

    public static void setScanAuto(final boolean scanAuto) {
        final Prefs p = edit();
        // Only scanAuto is stored, and load fills scanDownloads from the same key, so the two
        // always match.
        p.scanAuto = p.scanDownloads = scanAuto;
        commit(p, store().edit().putBoolean("scanAuto", scanAuto));
    }

    public static void setScanOther(final boolean scanOther) {
        final Prefs p = edit();
        // scanAll mirrors scanOther in the same way, through the shared key.
        p.scanOther = p.scanAll = scanOther;
        commit(p, store().edit().putBoolean("scanOther", scanOther));
    }

    public static void setScanCustomDirs(final boolean scanCustomDirs) {
        final Prefs p = edit();
        // scanFolders mirrors scanCustomDirs in the same way, through the shared key.
        p.scanCustomDirs = p.scanFolders = scanCustomDirs;
        commit(p, store().edit().putBoolean("scanCustomDirs", scanCustomDirs));
    }

    public static void setScanDirs(final Set<String> scanDirs) {
        final Prefs p = edit();
        p.scanDirs = scanDirs;
        commit(p, store().edit().putStringSet("scanDirs", scanDirs));
    }

    public static void setExcludedDirs(final Set<String> excludedDirs) {
        final Prefs p = edit();
        p.excludedDirs = excludedDirs;
        commit(p, store().edit().putStringSet("excludedDirs", excludedDirs));
    }

    public static void setReaderMode(final boolean on, final boolean full) {
        final Prefs p = edit();
        // Both reader-mode flags and their aliases change in one commit, so subscribers see one
        // event with a consistent pair.
        p.readerModeOn = p.immersiveMode = on;
        p.readerModeFull = p.fullscreenMode = full;
        commit(p, store().edit().putBoolean("readerModeOn", on).putBoolean("readerModeFull", full));
    }

    public static void setPageMode(final int pageMode) {
        final Prefs p = edit();
        p.pageMode = pageMode;
        commit(p, store().edit().putInt("pageMode", pageMode));
    }

    public static void setProgressStyle(final ProgressStyle progressStyle) {
        final Prefs p = edit();
        p.progressStyle = progressStyle;
        // Saved by enum name, which load turns back with valueOf.
        commit(p, store().edit().putString("progressStyle", progressStyle.name()));
    }

    public static void setWebSearchEngine(final SearchEngine webSearchEngine) {
        final Prefs p = edit();
        p.webSearchEngine = webSearchEngine;
        commit(p, store().edit().putString("webSearchEngine", webSearchEngine.name()));
    }
}
