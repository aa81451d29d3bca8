/*
 * Handles the four-digit PIN screens of the unlock flow and shows each typed digit in its own box.
 * When the fourth digit arrives, the PIN is checked 300 ms later, and the check depends on the
 * screen. SCREEN_PASS1 saves the entry with flag true. SCREEN_PASS2 checks the entry with flag
 * true and, on a match, saves it with flag false and completes the unlock. Any other screen checks
 * the entry with flag false. A failed check shows the error and clears every box.
 */
package org.velnerix.widget;

import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.velnerix.R;

import org.velnerix.App;
import org.velnerix.PinStorage;
import org.velnerix.UnlockActivity;

import cyrenor.android.utils.L;

public class PinUnlockFragment extends BaseUnlockFragment
        implements View.OnFocusChangeListener,
        View.OnKeyListener,
        TextWatcher {

    private void showWrongPin(int pin) {
        if (App.DEBUG) {
            L.log("UnlockFragment bad " + pin);
        }

        errorView.setVisibility(View.VISIBLE);

        pinInput.setText("");
        firstDigitView.setText("");
        secondDigitView.setText("");
        thirdDigitView.setText("");
        fourthDigitView.setText("");

        // Focus returns to the cleared input 300 ms later.
        pinInput.postDelayed(() -> restartInput(), 300);
    }

    private void checkPin(CharSequence val) {
        // parseInt drops leading zeros, so "0427" becomes 427; the same conversion is used for
        // saving and for checking, so a PIN typed the same way still matches.
        final int pin = Integer.parseInt(val.toString());

        if (screen.equals(UnlockActivity.SCREEN_PASS1)) {
            if (App.DEBUG) {
                L.log("UnlockFragment pass1 save " + pin);
            }
            // Saved with flag true, the same flag SCREEN_PASS2 checks with before saving the PIN
            // with false.
            PinStorage.savePin(pin, true);
            unlockActivity.showNextScreen();
        } else if (screen.equals(UnlockActivity.SCREEN_PASS2)) {
            final boolean match = PinStorage.checkPin(pin, true);
            if (!match) {
                showWrongPin(pin);
            } else {
                if (App.DEBUG) {
                    L.log("UnlockFragment pass2 save " + pin);
                }
                PinStorage.savePin(pin, false);
                onUnlockSuccess();
            }
        } else {
            // Any other screen checks against the PIN saved with flag false.
            final boolean ok = PinStorage.checkPin(pin, false);
            if (!ok) {
                showWrongPin(pin);
            } else {
                if (App.DEBUG) {
                    L.log("UnlockFragment pass0 ok " + pin);
                }
                onUnlockSuccess();
            }
        }
    }

    private void restartInput() {
        BaseUnlockFragment.focusInput(pinInput);
    }

    private void checkPinDelayed(CharSequence val) {
        checkPin(val);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // MathUnlockFragment shows this question line; the PIN screens hide it.
        questionView.setVisibility(View.GONE);

        TextView title = rootView.findViewById(R.id.a5f);

        TextView subtitle = rootView.findViewById(R.id.a5e);
        subtitle.setText(R.string.pn);

        // The heading depends on the screen, and the subtitle is the same on every screen.
        if (screen.equals(UnlockActivity.SCREEN_PASS1)) {
            title.setText(R.string.pp);
        } else if (screen.equals(UnlockActivity.SCREEN_PASS2)) {
            title.setText(R.string.po);
        } else {
            title.setText(R.string.pm);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int len = s.length();
        switch (len) {
            case 0: {
                firstDigitView.setText("");
                secondDigitView.setText("");
                thirdDigitView.setText("");
                fourthDigitView.setText("");
                break;
            }
            case 1: {
                firstDigitView.setText("" + s.charAt(0));
                secondDigitView.setText("");
                thirdDigitView.setText("");
                fourthDigitView.setText("");
                break;
            }
            // Later boxes are cleared so that deleting a digit empties its box; earlier boxes keep
            // their digits.
            case 2: {
                secondDigitView.setText("" + s.charAt(1));
                thirdDigitView.setText("");
                fourthDigitView.setText("");
                break;
            }
            case 3: {
                thirdDigitView.setText("" + s.charAt(2));
                fourthDigitView.setText("");
                break;
            }
            case 4: {
                fourthDigitView.setText("" + s.charAt(3));
                final String text = s.toString();
                // The text is copied now, so the delayed check uses these four digits even if the
                // input changes first.
                pinInput.postDelayed(() -> checkPinDelayed(text), 300);
                break;
            }
        }
    }
}
