/*
 * Each constant holds a title, which the web search page shows, a base address and the names of
 * its query parameters; buildUri copies the base and appends the parameters.
 */
package org.velnerix.pref.h4;

import android.net.Uri;

/**
 * Web search engines. Each builds a search URI from the text and, where the engine takes one, the
 * language of its result pages.
 */
public enum SearchEngine {
    GOOGLE("Google", "https://www.google.com/search", "hl", "q"),
    BING("Bing", "https://www.bing.com/search", "setlang", "q"),
    DUCKDUCKGO("DuckDuckGo", "https://duckduckgo.com/", null, "q");

    public final String title;
    private final String base;
    private final String langParam;
    private final String textParam;

    SearchEngine(final String title, final String base, final String langParam, final String textParam) {
        this.title = title;
        this.base = base;
        this.langParam = langParam;
        this.textParam = textParam;
    }

    /**
     * The language goes first, and only when the engine takes one and lang is non-null. GOOGLE
     * with "en" and "cat" gives its base with hl=en then q=cat, while DUCKDUCKGO with the same
     * input gives only q=cat. appendQueryParameter encodes both values.
     */
    public Uri buildUri(final String lang, final String text) {
        final Uri.Builder builder = Uri.parse(base).buildUpon();
        if (langParam != null && lang != null) {
            builder.appendQueryParameter(langParam, lang);
        }
        builder.appendQueryParameter(textParam, text);
        return builder.build();
    }
}
