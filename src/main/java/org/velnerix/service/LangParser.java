/*
 * Splits a free-form language list on commas, semicolons and whitespace and lower-cases each
 * piece. It keeps the distinct pieces in first-seen order as LangInfo items.
 */
package org.velnerix.service;

import org.velnerix.book.LangInfo;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a document's language field ("en", "en, ru", "de;fr") into language items.
 */
public class LangParser {

    /**
     * One item per distinct language, lower-cased, in the order given; empty for blank text.
     */
    public static LangInfo[] parse(String langs) {
        final Set<String> names = new LinkedHashSet<>();
        // A run of separators counts as one split, so "en, ru" gives "en" and "ru". A leading
        // separator yields an empty first piece, which the isEmpty check drops.
        for (String part : langs.split("[,;\\s]+")) {
            final String name = part.trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }

        final LangInfo[] result = new LangInfo[names.size()];
        int i = 0;
        for (String name : names) {
            result[i++] = new LangInfo(name);
        }
        return result;
    }
}
