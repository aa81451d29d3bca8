package lib.analytics.kit.core.common.check;

import java.net.URI;

import lib.analytics.kit.core.common.log.Logger;

/**
 * A stand-in for the HMS Analytics kit's collector URL check: an https URL with a host.
 */
public class UrlChecker {
    public static boolean isValid(String url) {
        try {
            URI uri = new URI(url);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            // fall through
        }
        Logger.error("UrlChecker", "url is invalid: " + url);
        return false;
    }
}
