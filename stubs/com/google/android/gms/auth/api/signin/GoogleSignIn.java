package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for Google Sign-In (play-services-auth, not on Maven Central). There is no sign-in
 * service here: an account is "signed in" only when one is configured, as the e-mail under the
 * key "drive_account" in the app's default SharedPreferences; otherwise there is none.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        final String email = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("drive_account", null);
        if (email == null || email.isEmpty()) {
            return null;
        }
        return new GoogleSignInAccount(email);
    }
}
