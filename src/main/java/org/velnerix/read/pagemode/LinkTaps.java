/*
 * Chooses between a jump inside the book and an external link by the part of the target before its
 * first colon.
 */
package org.velnerix.read.pagemode;

import android.net.Uri;

import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.widget.CustomTabsHelper;

/**
 * Follows a tapped link: its target (xPath) is a place in the book ("page" or "page:xpath") the
 * reader turns to, or a URI opened in a custom tab (a plain browser when none supports one).
 */
class LinkTaps {
    static boolean handle(ReadActivity activity, PagePositionRect link) {
        if (link == null || link.xPath == null) {
            return false;
        }
        final String target = link.xPath;
        final int colon = target.indexOf(':');
        final String head = colon < 0 ? target : target.substring(0, colon);
        // "12:/p[3]" gives head "12" and jumps to page 12; a scheme such as "https" is not all
        // digits, so it opens as a URI. Digits beyond int range make parseInt throw.
        if (head.matches("\\d+")) {
            activity.jumpToPage(Integer.parseInt(head));
            return true;
        }
        CustomTabsHelper.launchUrl(activity, Uri.parse(target));
        return true;
    }
}
