/*
 * Formats the wall-clock time elapsed since a start mark for log lines.
 */
package org.velnerix.util;

/**
 * Time helpers for logs.
 */
public class TimeUtils {

    /** Milliseconds since startMillis, as "N ms". */
    public static String elapsed(long startMillis) {
        return (System.currentTimeMillis() - startMillis) + " ms";
    }
}
