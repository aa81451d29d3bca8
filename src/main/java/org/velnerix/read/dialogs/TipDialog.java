/*
 * Shows two string resources as one message, separated by a blank line, in a dialog with a button
 * that dismisses it. newInstance stores the two ids in the fragment arguments and shows the
 * dialog. The fragment lifecycle then calls onCreate, which copies the ids into fields, before
 * onCreateDialog builds the view from them.
 */
package org.velnerix.read.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.BaseDialog;
import org.velnerix.R;

public class TipDialog extends ReadDialog {

  /**
   * Resource ids read from the arguments in onCreate; they stay 0 until then.
   */
  private int messageOneResId;
  private int messageTwoResId;

  /**
   * The two resource ids travel in the arguments bundle under the same keys that onCreate reads back.
   * Renaming a key on one side only leaves the id at 0.
   */
  public static BaseDialog newInstance(final FragmentActivity activity,
                                       final int messageOneResId,
                                       final int messageTwoResId) {
    final TipDialog dialog = new TipDialog();
    Bundle args = new Bundle();
    args.putInt("tip_dialog_message_one_res_key", messageOneResId);
    args.putInt("tip_dialog_message_two_res_key", messageTwoResId);
    dialog.setArguments(args);
    // The caller gets back a dialog that is already showing, under the fragment tag "TipDialog".
    dialog.show(activity.getSupportFragmentManager(), "TipDialog");
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    // The layout is inflated with the builder's themed context and no parent; setView later
    // attaches it to the dialog.
    View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.lq, null);

    TextView messageView = view.findViewById(R.id.ajp);
    String message1 = context.getString(messageOneResId);
    String message2 = context.getString(messageTwoResId);

    // Both messages share one text view, with an empty line between them.
    messageView.setText(message1 + "\n\n" + message2);
    view.findViewById(R.id.ajq).setOnClickListener(this::onDismissClick);

    builder.setView(view);

    Dialog dialog = builder.create();
    dialog.getWindow().setBackgroundDrawableResource(getBackgroundResId());

    return dialog;
  }

  private void onDismissClick(View view) {
    dismiss();
  }

  @Override
  protected int getDialogStyle() {
    return DialogFragment.STYLE_NO_TITLE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // Reads back the keys written in newInstance, so a dialog recreated from its saved arguments
    // gets the same two messages.
    messageOneResId = args.getInt("tip_dialog_message_one_res_key");
    messageTwoResId = args.getInt("tip_dialog_message_two_res_key");
  }
}
