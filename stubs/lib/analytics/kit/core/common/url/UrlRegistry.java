package lib.analytics.kit.core.common.url;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the HMS Analytics kit's URL registry: report URLs by tag; the first one is used.
 */
public class UrlRegistry {
    private static final UrlRegistry INSTANCE = new UrlRegistry();

    private final Map<String, String[]> urls = new ConcurrentHashMap<>();

    public static UrlRegistry getInstance() {
        return INSTANCE;
    }

    public void putUrls(String tag, String[] list) {
        urls.put(tag, list);
    }

    public String findUrl(String tag) {
        String[] list = urls.get(tag);
        return list == null || list.length == 0 ? null : list[0];
    }
}
