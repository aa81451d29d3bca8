/*
 * Looks up the last account signed in through Google Sign-In and wraps its e-mail address in a
 * DriveAccount; when nobody is signed in, the result is null.
 */
package org.velnerix.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class DriveAccountFinder {

    /** The signed-in account, or null when nobody is signed in. */
    public static DriveAccount find(Context context) {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return null;
        }
        return new DriveAccount(account.getEmail());
    }
}
