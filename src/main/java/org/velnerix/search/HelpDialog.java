/*
 * Maps a help menu item id to its title and text strings, logs tag as an event and shows the topic
 * in a dialog with a single dismiss button.
 */
package org.velnerix.search;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.velnerix.R;

import cyrenor.android.utils.L;

/**
 * One help topic per item of the library's help menu: the item's title over the topic's text.
 * tag is logged as the help event.
 */
public class HelpDialog {

    public static void show(Activity activity, int menuId, String tag) {
        final int title;
        final int text;
        if (menuId == R.id.db) {
            title = R.string.library_help_db;
            text = R.string.help_db;
        } else if (menuId == R.id.ec) {
            title = R.string.library_help_ec;
            text = R.string.help_ec;
        } else if (menuId == R.id.ed) {
            title = R.string.library_help_ed;
            text = R.string.help_ed;
        } else if (menuId == R.id.ee) {
            title = R.string.library_help_ee;
            text = R.string.help_ee;
        } else if (menuId == R.id.fq) {
            title = R.string.library_help_fq;
            text = R.string.help_fq;
        } else if (menuId == R.id.fx) {
            title = R.string.library_help_fx;
            text = R.string.help_fx;
        } else {
            // Only the six help items are handled; any other id throws before anything is logged
            // or shown.
            throw new IllegalArgumentException("no help topic for menu id " + menuId);
        }

        // Logged only after a topic was found, so an unknown id records no event.
        L.logEvent(tag);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
