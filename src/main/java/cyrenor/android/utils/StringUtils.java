/*
 * Provides string helpers for null-safe equality, locale-aware capitalisation and KiB formatting
 * with a fixed decimal point.
 */
package cyrenor.android.utils;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return equal(a, b);
    }

    /**
     * Upper-cases the first character with the given locale; null and "" come back unchanged.
     */
    public static String capitalize(String s, Locale locale) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Only the first char is upper-cased; the rest is kept exactly as it was.
        return s.substring(0, 1).toUpperCase(locale) + s.substring(1);
    }

    /**
     * For example formatKib(1536, 1) gives "1.5".
     */
    public static String formatKib(long bytes, int decimals) {
        // Locale.US keeps "." as the separator. The precision is built into the pattern, so
        // decimals 0 gives "%.0f".
        return String.format(Locale.US, "%." + decimals + "f", bytes / 1024.0);
    }
}
