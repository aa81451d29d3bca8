/*
 * Decides path-based storage access by API level and drives the ways to obtain it. requestAccess
 * opens the matching system screen or permission request, showPrompt and hidePrompt manage a
 * single indefinite snackbar offering that request, and refresh re-reads access, rebuilds SAF
 * state and announces the result on the EventBus. State is static and shared by all activities:
 * the last seen access value and a weak reference to the shown snackbar.
 */
package org.velnerix.nav;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

import org.velnerix.R;
import org.velnerix.event.AccessChangedEvent;
import org.velnerix.saf.SafFileSystem;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Whether the app may read the shared storage by path (all-files access from API 30, the storage
 * permission before), the prompt that asks for it, and whether SAF can be used at all.
 */
public class StorageAccess {
    /**
     * Request code passed to requestPermissions below API 30; permission results carrying it
     * belong to this request.
     */
    public static final int REQUEST_CODE = 63557;

    /**
     * Null until the first refresh, so that first refresh never reports a change.
     */
    private static Boolean lastAccess;
    /**
     * Held weakly so a dismissed snackbar, and the views it is attached to, can be collected.
     */
    private static WeakReference<Snackbar> prompt;

    public static boolean hasAccess() {
        // From API 30 only all-files access counts; the storage permission is not checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(CyrenorUtils.context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 storage permissions are granted at install, so access is assumed.
        return true;
    }

    /** True when SAF cannot be tried: below API 21 or before the SAF file system is registered. */
    public static boolean isSafUnavailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || SafFileSystem.instance() == null;
    }

    /**
     * Reads the access state again, rebuilds the SAF caches and posts AccessChangedEvent, whose
     * changed flag tells whether access differs from the last refresh.
     */
    public static void refresh() {
        final boolean now = hasAccess();
        // Example: false then true after the user grants access gives changed = true; true again
        // on the next refresh gives false.
        final boolean changed = lastAccess != null && lastAccess != now;
        lastAccess = now;
        // SAF caches are rebuilt on every refresh, even when access did not change, and before the
        // event is posted.
        SafFileSystem.refresh();
        EventBus.getDefault().post(new AccessChangedEvent(changed));
    }

    /** Asks for storage access: the all-files settings page from API 30, the permission before. */
    public static void requestAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens this app's own all-files access page through the package: URI.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Falls back to the general all-files access list when no activity handles the
                // per-app page.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for both read and write; below API 23 neither branch runs, matching hasAccess
            // returning true there.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    /** Shows the storage-access prompt over the activity's content until hidePrompt. */
    public static void showPrompt(final Activity activity) {
        if (activity == null) {
            return;
        }
        final Snackbar shown = prompt != null ? prompt.get() : null;
        // Only one prompt at a time: a snackbar still shown or queued is left as it is.
        if (shown != null && shown.isShownOrQueued()) {
            return;
        }
        final View root = activity.findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps it up until dismissed, which hidePrompt does.
        final Snackbar snackbar = Snackbar.make(root, R.string.storage_access_prompt, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.storage_access_allow, v -> requestAccess(activity));
        snackbar.show();
        prompt = new WeakReference<>(snackbar);
    }

    public static void hidePrompt(Activity activity) {
        final Snackbar shown = prompt != null ? prompt.get() : null;
        if (shown != null) {
            shown.dismiss();
        }
        // Clearing the reference lets the next showPrompt build a new snackbar even while the old
        // one is still animating out.
        prompt = null;
    }
}
