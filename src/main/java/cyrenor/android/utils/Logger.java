/*
 * Forwards format-style debug and info calls, errors and reports to L's static methods under L's
 * shared tag.
 */
package cyrenor.android.utils;

import android.util.Log;

/**
 * Static logging for the storage and hashing code; it logs through L.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String format, Object... args) {
        L.debugFormat(format, args);
    }

    public static void info(String format, Object... args) {
        L.infoFormat(format, args);
    }

    public static void warn(Throwable t) {
        // Logs directly at warn level under "cyrenor", the same tag L uses, keeping the
        // throwable's stack trace.
        Log.w("cyrenor", String.valueOf(t.getMessage()), t);
    }

    public static void error(String msg) {
        L.error(msg);
    }

    public static void error(Throwable t) {
        L.error(t);
    }

    public static void report(Throwable t) {
        L.report(t);
    }

    public static void report(Throwable t, boolean nonFatal) {
        L.report(t, nonFatal);
    }
}
