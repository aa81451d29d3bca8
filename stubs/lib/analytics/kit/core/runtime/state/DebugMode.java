package lib.analytics.kit.core.runtime.state;

import android.content.Context;

/**
 * A stand-in for the HMS Analytics kit's debug-view switch: on only when the system property
 * "debug.huawei.hms.analytics.app" names this app's package.
 */
public class DebugMode {
    public static boolean isEnabled(Context context) {
        return context != null && context.getPackageName().equals(System.getProperty("debug.huawei.hms.analytics.app"));
    }
}
