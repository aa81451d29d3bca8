package lib.analytics.kit.core.common.log;

import android.util.Log;

/**
 * A stand-in for the HMS Analytics kit's logger: writes to android.util.Log, with the error code
 * in front of the message.
 */
public class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warnCode(String tag, String code, String msg) {
        Log.w(tag, code + ": " + msg);
    }

    public static void errorCode(String tag, String code, String msg) {
        Log.e(tag, code + ": " + msg);
    }
}
