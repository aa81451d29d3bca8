/*
 * Thin wrappers over StorageAccess for settings screens: showHint offers the access request from a
 * dialog, and hasStorageAccess reports the current state.
 */
package org.velnerix.nav;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.R;

/**
 * Storage-access helpers for the settings screens.
 */
public class NavUtils {

    /** Shows the hint text with a button that asks for storage access. */
    public static void showHint(final FragmentActivity activity, int resId) {
        // Only the allow button calls requestAccess; cancel has no listener and just dismisses the
        // dialog.
        new AlertDialog.Builder(activity)
                .setMessage(resId)
                .setPositiveButton(R.string.storage_access_allow, (d, w) -> StorageAccess.requestAccess(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static boolean hasStorageAccess() {
        return StorageAccess.hasAccess();
    }
}
