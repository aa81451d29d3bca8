package lib.analytics.kit.core.common.env;

import android.content.Context;

import java.util.Locale;

/**
 * A stand-in for the HMS Analytics kit's device info: the language of the context's locale.
 */
public class DeviceInfo {
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }
}
