/*
 * Holds the application context and app flags that init sets once, plus density and padding values
 * computed at class load from the system resources. It forwards string lookups to the context,
 * preferences to the preference library and dp conversions to Dimens. Before init, context is
 * null, so getString and getPrefs fail until the App has called it.
 */
package cyrenor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

/**
 * Process-wide context, flags and helpers. The App calls init() when it starts, before anything
 * reads context, appContext, debug or versionName, or calls getString or getPrefs.
 */
public final class CyrenorUtils {
    /**
     * init stores the application context, never the caller's Activity, here and in appContext.
     */
    public static Context context;
    /** The same application context as context. */
    public static Context appContext;
    public static boolean debug;
    public static String versionName;

    /**
     * Read from the system resources when the class loads, so this, isLargeScreen and the paddings
     * do not wait for init.
     */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;
    public static final boolean isLargeScreen =
            Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;

    /**
     * For example, at density 2.0 the small, medium and large paddings are 8, 16 and 32 px.
     */
    public static final int paddingSmall = dpToPx(4);
    public static final int paddingMedium = dpToPx(8);
    public static final int paddingLarge = dpToPx(16);

    private CyrenorUtils() {
    }

    public static void init(Context context, boolean debug) {
        Context app = context.getApplicationContext();
        CyrenorUtils.context = app;
        CyrenorUtils.appContext = app;
        CyrenorUtils.debug = debug;
        try {
            // Reads versionName from the app's own package info. A lookup failure is rethrown as
            // IllegalStateException, so init either sets everything or throws.
            versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * Behaves exactly like getString(resId, args).
     */
    public static String formatString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    /** The app's default SharedPreferences. */
    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int dpToPx(float dp) {
        return Dimens.dpToPx(dp);
    }

    public static int dp(float dp) {
        return Dimens.dpToPx(dp);
    }

    /**
     * The int is widened to float and rounded in Dimens.
     */
    public static int pxToDp(int px) {
        return Dimens.pxToDp(px);
    }

    public static boolean isTablet() {
        return isLargeScreen;
    }
}
