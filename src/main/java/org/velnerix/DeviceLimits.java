/*
 * Provides list sizes, a thread count and a cache size, with larger values on Android O and newer.
 * For example, the small limit is 10 there and 5 below, and the thread count is 5 versus 3.
 */
package org.velnerix;

import android.os.Build;

import org.velnerix.book.DocFormat;

public class DeviceLimits {
    public static int getItemLimitSmall() {
        return isOreoOrNewer() ? 10 : 5;
    }

    public static int getItemLimitMedium() {
        return isOreoOrNewer() ? 20 : 10;
    }

    public static int getItemLimitLarge() {
        return isOreoOrNewer() ? 50 : 20;
    }

    public static int getThreadCount() {
        return isOreoOrNewer() ? 5 : 3;
    }

    public static int getMemoryCacheSize() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // This is a tenth of the maximum heap in bytes: a 256 MiB heap gives 26843545.
        return (int) (maxMemory / 10);
    }

    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isFeatureSupported(DocFormat doc) {
        // On O and newer every format counts as supported; older devices depend on the format's
        // supported flag.
        return isOreoOrNewer() || doc.supported;
    }
}
