/*
 * Pulls the host out of a URL-like string and trims that host to its last two dot-separated
 * labels.
 */
package org.velnerix.util;

public class UrlUtils {

    /**
     * Steps past each dot until the last one is reached, so "a.b.c" gives "b.c"; a host with one
     * dot or none is returned whole.
     */
    public static String getDomainLabel(final String value) {
        final String host = getHost(value);
        int start = host.indexOf('.');
        final int end = host.lastIndexOf('.');
        int nstart = 0;

        while (start < end) {
            nstart = start + 1;
            start = host.indexOf('.', nstart);
        }

        return nstart > 0 ? host.substring(nstart) : host;
    }

    public static String getHost(final String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        int doubleslash = url.indexOf("//");

        if (doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }

        int slash = url.indexOf('/', doubleslash);
        final int end = slash >= 0 ? slash : url.length();

        int port = url.indexOf(':', doubleslash);
        return url.substring(doubleslash, (port > 0 && port < end) ? port : end);
    }

}
