/*
 * Opens URLs in a Custom Tabs browser picked from those installed. Static caches hold the builder,
 * the list of browsers offering a Custom Tabs service and the chosen browser; each getter fills
 * its cache on first use and keeps it across calls. launchUrl first drops the caches if the
 * preferred-browser preference changed, then builds the intent, pins it to the chosen browser and
 * launches. On failure it reports the error, rebuilds everything and tries once more, showing a
 * toast if that fails too.
 */
package org.velnerix.read.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import org.velnerix.R;

import java.util.ArrayList;
import java.util.List;

import org.velnerix.App;
import org.velnerix.book.AppInfo;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.L;
import cyrenor.android.utils.StringUtils;
import cyrenor.android.utils.Toaster;

public class CustomTabsHelper {
    /**
     * Built lazily by getBuilder; null means not built yet.
     */
    private static CustomTabsIntent.Builder builder;
    /**
     * Stays null both before resolution and when no browser was found, so a null result is
     * resolved again on each call.
     */
    private static ComponentName browser;
    /**
     * An empty list is cached as well, so the query is not repeated until clearCache runs.
     */
    private static List<ResolveInfo> browsers;
    /**
     * Preference value seen by the previous launchUrl; clearCache leaves it alone, so only
     * checkPrefChanged updates it.
     */
    private static String cachedPrefValue;

    private static CustomTabsIntent.Builder createBuilder(Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ed);

        @ColorInt int searchBarColor = ContextCompat.getColor(context, R.color.f7);
        @ColorInt int controlColor = ContextCompat.getColor(context, R.color.f8);

        CustomTabColorSchemeParams.Builder paramsBuilder = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(searchBarColor)
                .setNavigationBarColor(controlColor)
                .setSecondaryToolbarColor(controlColor);

        // Sharing is off, the page title is shown and the URL bar stays visible while scrolling.
        return (new CustomTabsIntent.Builder())
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(paramsBuilder.build())
                .setCloseButtonIcon(icon)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false);
    }

    private static ComponentName resolveBrowser(Context context) {
        List<ResolveInfo> browserList = getBrowsers(context);

        if (App.DEBUG) {
            for (ResolveInfo ri : browserList) {
                L.infoFormat("CustomTabsHelper %s|%s", ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }

        // With no candidate the result is null and the launch intent later gets no explicit
        // component.
        if (browserList.isEmpty()) {
            if (App.DEBUG) {
                L.warn("CustomTabsHelper pkg not found");
            }
            return null;
        } else if (browserList.size() == 1) {
            final ResolveInfo ri = browserList.get(0);

            if (App.DEBUG) {
                L.infoFormat("CustomTabsHelper onlyOne %s|%s", ri.activityInfo.packageName, ri.activityInfo.name);
            }

            return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }

        // A null app info means no preferred browser, so the loop below can only record Chrome.
        AppInfo appInfo = AppInfo.fromString(Prefs.get().customTabsBrowser);
        ComponentName chrome = null;

        // The browser chosen in preferences wins, then Chrome, then the first one found.
        for (ResolveInfo ri : browserList) {
            final String packageName = ri.activityInfo.packageName;
            final String name = ri.activityInfo.name;

            // A prefix match, so any package name beginning with this one counts; the last such
            // entry seen is kept.
            if (packageName.startsWith("com.android.chrome")) {
                chrome = new ComponentName(packageName, name);
            }

            // A match returns at once, so the preferred browser beats Chrome wherever either
            // appears in the list.
            if (appInfo != null && appInfo.packageName.equals(packageName)) {
                if (App.DEBUG) {
                    L.infoFormat("CustomTabsHelper browser %s", appInfo);
                }
                return new ComponentName(packageName, name);
            }
        }

        if (chrome != null) {
            if (App.DEBUG) {
                L.info("CustomTabsHelper chrome");
            }
            return chrome;
        }

        // Example: two browsers, no preference and neither of them Chrome, gives the first entry
        // of the list.
        final ResolveInfo ri = browserList.get(0);

        if (App.DEBUG) {
            L.infoFormat("CustomTabsHelper first %s|%s", ri.activityInfo.packageName, ri.activityInfo.name);
        }

        return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    private static List<ResolveInfo> queryCustomTabBrowsers(Context context) {
        PackageManager pm = context.getPackageManager();
        // From API 23 MATCH_ALL lists every matching browser rather than only the default one;
        // older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;

        // A generic web URL with the BROWSABLE category finds activities able to open web pages;
        // nothing is opened here.
        final Uri uri = Uri.parse("https://google.com");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(intent, flags);

        if (App.DEBUG) {
            L.infoFormat("CustomTabsHelper resolvedActivityList %d", resolvedActivityList.size());
        }

        // Keep only browsers that provide a Custom Tabs service.
        List<ResolveInfo> browserList = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A browser stays only if its own package resolves a service for the Custom Tabs
            // action.
            if (pm.resolveService(serviceIntent, 0) != null) {
                browserList.add(info);
            } else {
                if (App.DEBUG) {
                    L.warnFormat("CustomTabsHelper check %s/%s", info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }

        return browserList;
    }

    private static void clearCache() {
        builder = null;
        browser = null;
        browsers = null;
    }

    private static void launchFallback(Context context, Uri uri) {
        // Clearing first makes the retry use a freshly queried browser list and choice rather than
        // the ones that just failed.
        clearCache();
        CustomTabsIntent customTabsIntent = getBuilder(context).build();

        ComponentName browser = getBrowser(context);
        customTabsIntent.intent.setComponent(browser);

        try {
            // Last attempt: a failure here only shows a toast and is not reported.
            customTabsIntent.launchUrl(context, uri);
        } catch (Throwable ignored) {
            Toaster.show(context, R.string.fj);
        }
    }

    private static CustomTabsIntent.Builder getBuilder(Context context) {
        if (builder == null) {
            builder = createBuilder(context);
        }

        return builder;
    }

    private static ComponentName getBrowser(Context context) {
        if (browser == null) {
            browser = resolveBrowser(context);
        }
        return browser;
    }

    private static List<ResolveInfo> getBrowsers(Context context) {
        if (browsers == null) {
            browsers = queryCustomTabBrowsers(context);
        }
        return browsers;
    }

    /**
     * The first call runs and caches the browser query.
     */
    public static boolean hasBrowser(Context context) {
        return !getBrowsers(context).isEmpty();
    }

    /**
     * Only the cached Custom Tabs browsers are searched, so an installed package without a Custom
     * Tabs service gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        List<ResolveInfo> browsers = getBrowsers(context);

        for (ResolveInfo info : browsers) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static void launchUrl(Context context, Uri uri) {
        if (App.DEBUG) {
            L.debugFormat("CustomTabsHelper launchUrl %s", uri.toString());
        }

        // Must run before the getters so a changed preference is not served from stale caches.
        checkPrefChanged();

        CustomTabsIntent customTabsIntent = getBuilder(context).build();

        ComponentName browser = getBrowser(context);
        // A null browser leaves the intent without a component, so ordinary intent resolution
        // picks the app.
        customTabsIntent.intent.setComponent(browser);

        try {
            customTabsIntent.launchUrl(context, uri);
        } catch (Throwable t) {
            logError(t);
            launchFallback(context, uri);
        }
    }

    private static void logError(Throwable t) {
        if (App.DEBUG) {
            L.warnFormat("CustomTabsIntent: %s", t.getMessage());
            t.printStackTrace();
        }

        // Reported in every build, unlike the debug-only log above.
        L.reportError(t);
    }

    // Drops the cached builder and browsers when the preferred browser changes.
    private static void checkPrefChanged() {
        String value = Prefs.get().customTabsBrowser;
        if (!StringUtils.equal(value, cachedPrefValue)) {
            clearCache();
        }
        cachedPrefValue = value;
    }
}
