/*
 * Lists the files the hosting ReadActivity found in its scan and lets the user open one; the list
 * is read from the activity each time the dialog is built.
 */
package org.velnerix.read.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import org.velnerix.R;
import org.velnerix.read.ReadActivity;

/**
 * The files the reader's scan found under the missing document's name; picking one opens it.
 */
public class ScanResultDialog extends ReadDialog {

  public static void show(ReadActivity activity) {
    new ScanResultDialog().show(activity.getSupportFragmentManager(), "ScanResultDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The host must be a ReadActivity, or the cast throws ClassCastException.
    final ReadActivity activity = (ReadActivity) requireActivity();
    final List<File> found = activity.getScanResults();
    final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.read_scan_results)
        .setNegativeButton(android.R.string.cancel, null);
    if (found.isEmpty()) {
      builder.setMessage(R.string.read_scan_none);
    } else {
      // Paths keep the list's order, so the tapped index which picks the same File from found.
      final String[] paths = new String[found.size()];
      for (int i = 0; i < paths.length; i++) {
        paths[i] = found.get(i).getPath();
      }
      builder.setItems(paths, (d, which) -> activity.openFound(found.get(which)));
    }
    return builder.create();
  }
}
