/*
 * Sends log lines to the platform log. Static calls use the shared tag; instance calls use the
 * instance's tag and are gated by its enabled flag. Action and event calls go through logEvent,
 * which writes the log line first and then passes the event name to the analytics instance
 * manager. The report and error variants only log, with the throwable attached where one is given.
 */
package cyrenor.android.utils;

import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.analytics.HiAnalyticsInstanceManager;

import java.util.Locale;

/**
 * The app's logger. Static methods log under one shared tag; an instance logs under its own tag.
 * Action and event calls also reach the analytics instance; reports only log.
 * An instance may also call the static methods (info, debug, trace, warn and the Format
 * variants); those log under the shared tag.
 */
public class L {
    private static final String TAG = "cyrenor";
    /** The analytics instance that action and event calls report to. */
    public static final String ANALYTICS_TAG = "_openness_config_tag";

    /**
     * Fixed at construction; the instance methods read this tag and flag on every call.
     */
    private final String tag;
    private final boolean enabled;

    public L(String tag) {
        this(tag, true);
    }

    /**
     * With enabled false the instance methods log nothing.
     */
    public L(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps the decimal point fixed whatever the device locale. For example,
        // format("%.1f", 1.5) gives "1.5", not "1,5".
        return String.format(Locale.US, format, args);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void logf(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void tracef(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debugf(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debugFormat(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void infof(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void infoFormat(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warnf(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void warnFormat(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable t) {
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still logs and keeps its stack trace.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logError(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void report(Throwable t) {
        Log.e(TAG, "report", t);
    }

    /**
     * nonFatal is for the analytics instance; until it is wired in, both kinds are logged alike.
     */
    public static void report(Throwable t, boolean nonFatal) {
        Log.e(TAG, "report", t);
    }

    public static void reportError(Throwable t) {
        Log.e(TAG, "report", t);
    }

    public static void reportError(Throwable t, boolean nonFatal) {
        Log.e(TAG, "report", t);
    }

    /**
     * A user action, reported to the analytics instance.
     */
    public static void action(String name) {
        logEvent(name);
    }

    /**
     * An analytics event, reported to the analytics instance.
     */
    public static void event(String name) {
        logEvent(name);
    }

    public static void logEvent(String name) {
        Log.i(TAG, "event: " + name);
        // Sends the name with an empty Bundle and ANALYTICS_TAG as the instance tag. The log line
        // above is written first, so the event is logged even if this call throws.
        HiAnalyticsInstanceManager.getInstance().onEventParamsChecked(ANALYTICS_TAG, name, new Bundle(), null);
    }

    public void notice(String msg) {
        // When enabled is false, this and the other instance methods return without logging
        // anything.
        if (enabled) Log.i(tag, msg);
    }

    public void noticeFormat(String format, Object... args) {
        if (enabled) Log.i(tag, format(format, args));
    }

    public void traceFormat(String format, Object... args) {
        if (enabled) Log.v(tag, format(format, args));
    }

    public void verboseFormat(String format, Object... args) {
        if (enabled) Log.v(tag, format(format, args));
    }

    public void warning(String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public void errorFormat(String format, Object... args) {
        if (enabled) Log.e(tag, format(format, args));
    }
}
