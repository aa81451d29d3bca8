/*
 * Combines StorageAccess.isSafUnavailable with SafTrees, so lookups skip SAF when it cannot work
 * or nothing is granted.
 */
package org.velnerix.nav;

import org.velnerix.saf.SafTrees;

/**
 * Tells file lookups whether a SAF attempt can help at all.
 */
public class NavGate {

    /** True when SAF is not to be tried: it is unavailable, or no folder tree is granted. */
    public static boolean isBlocked() {
        return StorageAccess.isSafUnavailable() || SafTrees.get().isEmpty();
    }
}
