/*
 * Shows a ready-made snackbar; subclasses build on it to add a screen's own messages.
 */
package cyrenor.android.utils;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows the snackbars a screen makes. Subclasses add the screen's own messages.
 */
public class SnackbarManager {
    /** The snackbar is already made on its view; showing it replaces any one still on screen. */
    public void show(Snackbar snackbar) {
        snackbar.show();
    }
}
