/*
 * Builds support messages around a report of the app version, the Android release and the device
 * model. show lets the user type a message; on Send, sendFile writes the message and the report to
 * a cache file, exposes it through FileProvider and opens a chooser with the text and the
 * attachment. send needs no activity: it uses the app context and puts only the report in the
 * body.
 */
package org.velnerix.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.apache.commons.io.FileUtils;
import org.velnerix.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

/**
 * Support messages. Each goes out through the platform's send intent, so the user picks the mail
 * or messaging app; the app's version and the device go with it.
 */
public class SupportDialog {

    /** The app, system and device lines that go with every support message. */
    public static String buildReport() {
        // Every line ends with a newline, so text appended after the report starts on its own
        // line: "App: <version>", "Android: <release> (API <level>)", "Device: <maker> <model>".
        return "App: " + CyrenorUtils.versionName + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
    }

    /**
     * Shows the report and a field for the user's message. Send writes both into fileName in the
     * app's cache and sends the message with that file attached.
     */
    public static void show(final Activity activity, final String fileName) {
        // Inflated with no parent, as the dialog hosts the view as its custom content.
        final View view = LayoutInflater.from(activity).inflate(R.layout.support_dialog, null);
        final EditText messageView = view.findViewById(R.id.support_message);
        ((TextView) view.findViewById(R.id.support_report)).setText(buildReport());

        // The message is read when Send is pressed, not when the dialog opens.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.support_title)
                .setView(view)
                .setPositiveButton(R.string.support_send,
                        (dialog, which) -> sendFile(activity, fileName, messageView.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void sendFile(Activity activity, String fileName, String message) {
        // The file sits in a "support" folder of the cache directory; sending again under the same
        // fileName replaces its content.
        final File file = new File(new File(activity.getCacheDir(), "support"), fileName);
        try {
            // Commons IO creates the missing parent folder before writing; the body is the user's
            // text, a blank line, then the report.
            FileUtils.writeStringToFile(file, message + "\n\n" + buildReport(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On failure the user sees a toast and no intent is sent.
            L.report(e);
            Toast.makeText(activity, R.string.support_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // The authority must match a FileProvider declared for the app whose paths cover the cache
        // "support" folder, or getUriForFile throws.
        final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".support", file);
        // The text extra holds only the user's message; the report travels only in the attached
        // file.
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_title))
                .putExtra(Intent.EXTRA_TEXT, message)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant on the intent lets the chosen app open the content uri.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.support_send)));
    }

    /** Sends the report under the given subject; needs no activity. */
    public static void send(String subject) {
        final Context context = CyrenorUtils.context;
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, buildReport());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, here
        // set on the chooser intent.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.support_send))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
