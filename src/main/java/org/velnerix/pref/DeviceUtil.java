/*
 * Static helpers that read the default locale, the app's resource configuration and the package
 * manager on every call. Nothing is cached, so the results follow locale or configuration changes.
 */
package org.velnerix.pref;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Facts about the device: its language, whether that language is written right to left, whether
 * the app's layout is mirrored, and whether it has a touchscreen.
 */
public class DeviceUtil {

    /**
     * The device language code, for example "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the device language is written right to left.
     */
    public static boolean isRtl() {
        // Judged from the locale alone. isFlipped reads the app's resource configuration instead,
        // so the two results can differ.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when the app's layout is actually mirrored (right to left), which inverts the page
     * direction.
     */
    public static boolean isFlipped() {
        // Reads the configured layout direction, not the locale, so this is what the app's views
        // actually show.
        return CyrenorUtils.context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Devices without a touchscreen get the alternative descriptions.
     */
    public static boolean useAltText() {
        // Asks the package manager for the touchscreen feature on every call.
        return !CyrenorUtils.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
