/*
 * Resolves cloud drives by name. Only "gdrive" is recognized; it maps to a DRIVE_FILE drive that
 * DriveFactory builds for the account DriveAccountFinder finds in the application context.
 */
package org.velnerix.drive;

import android.content.Context;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public class DriveStorage {

    public static CloudDrive getDefaultDrive() {
        return getDriveOfKind(CloudDrive.DriveKind.DRIVE_FILE);
    }

    /**
     * Returns null when no account is found, so getDefaultDrive and getDriveByName can return null
     * too.
     */
    public static CloudDrive getDriveOfKind(CloudDrive.DriveKind kind) {
        final Context context = CyrenorUtils.appContext;
        final DriveAccount account = DriveAccountFinder.find(context);
        if (account == null) {
            return null;
        }

        return DriveFactory.create(context, account, kind);
    }

    /**
     * Any other name, including null, throws IllegalStateException; getDriveTitle follows the same
     * rule.
     */
    public static CloudDrive getDriveByName(String driveName) {
        if ("gdrive".equals(driveName)) {
            return getDefaultDrive();
        } else {
            throw new IllegalStateException();
        }
    }

    public static String getDriveTitle(String driveName) {
        if ("gdrive".equals(driveName)) {
            return CyrenorUtils.getString(R.string.ij);
        } else {
            throw new IllegalStateException();
        }
    }
}
