package lib.analytics.kit.core.common.storage;

import android.content.Context;

/**
 * A stand-in for the HMS Analytics kit's preference storage: plain SharedPreferences files.
 */
public class SharedPrefs {
    public static boolean getBoolean(Context context, String file, String key, boolean def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String file, String key, String def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String file, String key) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
