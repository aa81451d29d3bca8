/*
 * Compares dotted version strings by turning each dot-separated part into a number through part
 * and returning the result of the first pair that differs.
 */
package org.velnerix.migrate;

import java.util.Comparator;

/**
 * Dotted version numbers ("3.8", "3.22.0"), compared part by part as numbers; a missing part
 * counts as 0.
 */
class Versions {
    static final Comparator<String> VERSION_COMPARATOR = (a, b) -> {
        final String[] pa = a.split("\\.");
        final String[] pb = b.split("\\.");
        final int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            final int c = Integer.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    };

    private static int part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        int end = 0;
        final String p = parts[i];
        while (end < p.length() && Character.isDigit(p.charAt(end))) {
            end++;
        }
        // Only the leading digits count: "22rc1" reads as 22, and a part with no leading digit,
        // such as "beta", reads as 0.
        return end == 0 ? 0 : Integer.parseInt(p.substring(0, end));
    }
}
