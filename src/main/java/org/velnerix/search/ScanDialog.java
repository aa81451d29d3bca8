/*
 * Shows the scan prompt, whose message and main button depend on whether storage access is granted
 * when the dialog opens. With access the button calls Scanner.rescan; without it,
 * StorageAccess.requestAccess. The shown flag is stored in preferences on every show, so wasShown
 * reports true once the dialog has appeared, whatever button was pressed.
 */
package org.velnerix.search;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;
import org.velnerix.nav.StorageAccess;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.service.Scanner;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Starts a scan of the device for documents (the library's scan button). Without storage access
 * it asks for access first; Settings opens the scan settings page.
 */
public class ScanDialog {
    private static final String PREF_SHOWN = "scan_dialog_shown";

    /** Whether the dialog was ever shown; remembered across sessions. */
    public static boolean wasShown() {
        return CyrenorUtils.getPrefs().getBoolean(PREF_SHOWN, false);
    }

    public static void show(final Activity activity) {
        // Written before the dialog is built, so even a cancelled dialog counts as shown.
        CyrenorUtils.getPrefs().edit().putBoolean(PREF_SHOWN, true).apply();
        // Read once; the button click uses this captured value even if access changes while the
        // dialog is open.
        final boolean access = StorageAccess.hasAccess();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.scan_title)
                .setMessage(access ? R.string.scan_message : R.string.scan_no_access)
                .setPositiveButton(access ? R.string.scan_start : R.string.scan_allow, (dialog, which) -> {
                    if (access) {
                        Scanner.rescan();
                    } else {
                        StorageAccess.requestAccess(activity);
                    }
                })
                .setNeutralButton(R.string.scan_settings,
                        (dialog, which) -> PrefsActivity.start(activity, "READERA_PREF_SCREEN_SCAN", false))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
