/*
 * Reports whether a sync can start by looking up a drive account through the app context.
 */
package org.velnerix.nav;

import org.velnerix.drive.DriveAccountFinder;

import cyrenor.android.utils.CyrenorUtils;

public class SyncChecker {

    /** A sync can run only with a drive account signed in. */
    public static boolean canSync() {
        return DriveAccountFinder.find(CyrenorUtils.appContext) != null;
    }
}
