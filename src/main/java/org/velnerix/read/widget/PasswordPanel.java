/*
 * Shows a password prompt inside a container view and passes whatever is typed to the activity's
 * onTextEntered. The constructor looks up the title, hint, input field, inner container and button
 * once. bind then chooses the hint by whether the last attempt failed, shows the book's short
 * title, makes the input and button visible and attaches their listeners. The keyboard's Done
 * action and the button both read the field's current text, so either path submits the same value.
 */
package org.velnerix.read.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.read.ReadActivity;

/**
 * Panel for typing a value and handing it to the activity, either from the keyboard's Done action
 * or from the submit button.
 */
class PasswordPanel extends BasePanel {
    private final TextView titleView;
    private final TextView hintView;
    private final EditText inputField;
    private final View container;
    private final Button submitButton;

    @Override
    public void bind(Object data) {
        // data must be a non-null Boolean; the unboxing cast throws on null or any other type.
        final Boolean wrongPassword = (boolean) data;

        // A true flag picks the hint used after a failed attempt, and false picks the plain
        // prompt.
        if (wrongPassword) {
            setTextRes(hintView, R.string.l8);
        } else {
            setTextRes(hintView, R.string.l_);
        }

        setTextOrHide(titleView, book.getShortTitle());

        inputField.setVisibility(View.VISIBLE);
        // Each bind replaces the previous listener, so binding again never makes one Done action
        // submit twice.
        inputField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        container.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.oq);
        // As with the editor listener, setting the click listener replaces the old one rather than
        // adding a second.
        submitButton.setOnClickListener((v) -> onSubmitClick(v));
    }

    /**
     * Only the Done action submits; returning false for any other action leaves it to the default
     * handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The text is read at submit time, so an empty field submits an empty string.
            activity.onTextEntered(inputField.getText().toString());
            handled = true;
        }
        return handled;
    }

    private void onSubmitClick(View v) {
        activity.onTextEntered(inputField.getText().toString());
    }

    /**
     * The views are looked up once here; if an id is missing under container, findViewById returns
     * null and bind fails.
     */
    public PasswordPanel(ReadActivity a, View container) {
        super(a);
        this.titleView = container.findViewById(R.id.sv);
        this.hintView = container.findViewById(R.id.sr);
        this.inputField = container.findViewById(R.id.si);
        this.container = container.findViewById(R.id.sf);
        this.submitButton = container.findViewById(R.id.sk);

    }
}
