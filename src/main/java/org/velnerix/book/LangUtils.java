/*
 * Classifies language codes by their primary subtag. primary trims and lowercases the code and
 * cuts it at the first separator, then two fixed sets answer the right-to-left and
 * vertical-writing questions.
 */
package org.velnerix.book;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Facts about languages, given as codes ("ar", "he-IL", "zh_TW"); only the primary subtag counts.
 */
public class LangUtils {
    /**
     * Holds both he and iw, and both yi and ji, so either form of the code matches.
     */
    private static final Set<String> RTL = new HashSet<>(Arrays.asList(
            "ar", "arc", "ckb", "dv", "fa", "he", "iw", "ji", "ks", "ku", "ps", "sd", "ug", "ur",
            "yi"));
    private static final Set<String> VERTICAL = new HashSet<>(Arrays.asList("ja", "ko", "zh"));

    /**
     * The primary subtag in lower case, or null for null or empty text.
     */
    private static String primary(String lang) {
        if (lang == null) {
            return null;
        }
        // E.g. " he-IL " becomes he and zh_TW becomes zh; text that is blank or starts with a
        // separator leaves end at 0 and gives null.
        final String s = lang.trim().toLowerCase(Locale.ROOT);
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (ch == '-' || ch == '_' || ch == ',' || ch == ';' || Character.isWhitespace(ch)) {
                end = i;
                break;
            }
        }
        return end == 0 ? null : s.substring(0, end);
    }

    public static boolean isRtl(String lang) {
        final String p = primary(lang);
        return p != null && RTL.contains(p);
    }

    public static boolean supportsVertical(String lang) {
        final String p = primary(lang);
        return p != null && VERTICAL.contains(p);
    }
}
