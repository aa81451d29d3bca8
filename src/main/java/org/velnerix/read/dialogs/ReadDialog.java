/*
 * Sets up the shared base for the reader's dialog fragments: onCreate fixes the context and
 * applies whatever style a subclass picks by overriding getDialogStyle.
 */
package org.velnerix.read.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.velnerix.BaseDialog;
import org.velnerix.R;

/**
 * Base of the reader's dialogs: context is the reader from onCreate on, the dialog style comes
 * from getDialogStyle() (a DialogFragment style), the window background from getBackgroundResId().
 */
public class ReadDialog extends BaseDialog {
  protected Context context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Taken in onCreate, so the context is ready before onCreateDialog builds the dialog.
    context = requireContext();
    setStyle(getDialogStyle(), 0);
  }

  protected int getDialogStyle() {
    return DialogFragment.STYLE_NORMAL;
  }

  public int getBackgroundResId() {
    return R.drawable.read_dialog_background;
  }
}
