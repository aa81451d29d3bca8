/*
 * Shows a two-button dialog. The positive button builds a market: URI from the app's own package
 * name and starts it; the negative button only dismisses the dialog.
 */
package org.velnerix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;

/**
 * Asks the user to rate the app; Rate opens the app's page in the installed app store.
 */
public class RateDialog {

    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> openStore(activity))
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    private static void openStore(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        // When no installed app handles the market scheme, startActivity throws
        // ActivityNotFoundException, which is caught and shown as a long toast instead.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.rate_no_store, Toast.LENGTH_LONG).show();
        }
    }
}
