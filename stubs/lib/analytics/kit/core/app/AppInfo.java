package lib.analytics.kit.core.app;

import android.content.Context;
import android.content.pm.PackageManager;

import lib.analytics.kit.core.common.context.global.GlobalContext;
import lib.analytics.kit.core.common.storage.SharedPrefs;

/**
 * A stand-in for the HMS Analytics kit's app info: the context set at init, the app's version and
 * the version seen at the previous start (kept in the "global_v2" prefs).
 */
public class AppInfo {
    private static String lastVersion;

    public static Context getContext() {
        return GlobalContext.getInstance().getConfig().getContext();
    }

    public static String getAppVersion() {
        Context context = getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version stored by the previous process ("" on first install); read once per process, and
     * the current version is stored for the next start.
     */
    public static synchronized String getLastAppVersion() {
        if (lastVersion == null) {
            lastVersion = SharedPrefs.getString(getContext(), "global_v2", "app_version", "");
            SharedPrefs.putString(getContext(), "global_v2", "app_version", getAppVersion());
        }
        return lastVersion;
    }
}
