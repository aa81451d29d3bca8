/*
 * Builds a CloudDrive over a Drive client made for the given account's name.
 */
package org.velnerix.drive;

import android.content.Context;

import com.google.api.services.drive.Drive;

public class DriveFactory {

    public static CloudDrive create(Context context, DriveAccount account, CloudDrive.DriveKind kind) {
        return new CloudDrive(Drive.forAccount(context, account.name));
    }
}
