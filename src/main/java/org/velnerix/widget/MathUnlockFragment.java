/*
 * Unlocks by asking the user to multiply two random numbers and type the product into the
 * inherited input. Each typed digit is mirrored into its own box. When the second digit arrives,
 * the answer is checked 300 ms later, and a wrong answer brings a new question and clears the
 * input.
 */
package org.velnerix.widget;

import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.velnerix.R;

import java.util.Random;

import org.velnerix.UnlockActivity;

public class MathUnlockFragment extends BaseUnlockFragment
        implements View.OnFocusChangeListener,
        View.OnKeyListener,
        TextWatcher {
    private String question;
    /**
     * The product for the current question; it is 0 until generateQuestion first runs.
     */
    private int answer = 0;

    private void checkAnswer(CharSequence val) {
        int typed = Integer.parseInt(val.toString());
        if (typed == answer) {
            onUnlockSuccess();
        } else {
            // A wrong answer replaces the question, so the user cannot retry the same one.
            generateQuestion(4, 9);
            errorView.setVisibility(View.VISIBLE);

            pinInput.setText("");
            firstDigitView.setText("");
            secondDigitView.setText("");

            pinInput.postDelayed(() -> restartInput(), 300);
        }
    }

    private void restartInput() {
        BaseUnlockFragment.focusInput(pinInput);
    }

    private void checkAnswerDelayed(CharSequence val) {
        checkAnswer(val);
    }

    @Override
    protected void onUnlockSuccess() {
        // On SCREEN_PASS0, a correct answer moves to the next screen instead of finishing the
        // unlock.
        if (screen.equals(UnlockActivity.SCREEN_PASS0)) {
            unlockActivity.showNextScreen();
        } else {
            super.onUnlockSuccess();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        generateQuestion(4, 9);
        // Two boxes are enough, because every product of two factors from 4 to 9 lies between 16
        // and 81.
        thirdDigitView.setVisibility(View.GONE);
        fourthDigitView.setVisibility(View.GONE);

        TextView title = rootView.findViewById(R.id.a5e);
        title.setText(R.string.pj);

        if (screen.equals(UnlockActivity.SCREEN_PASS0)) {
            title = rootView.findViewById(R.id.a5f);
            title.setText(R.string.pp);
        }
    }

    void generateQuestion(int min, int max) {
        questionView.setVisibility(View.VISIBLE);
        final Random random = new Random();
        // nextInt(max - min + 1) + min picks a value from min to max inclusive; with 4 and 9 that
        // is nextInt(6) + 4, so a = 7 and b = 8 give answer 56 and the text "7 x 8 = ?".
        int a = random.nextInt(max - min + 1) + min;
        int b = random.nextInt(max - min + 1) + min;
        answer = a * b;
        question = String.format("%d x %d = ?", a, b);
        questionView.setText(question);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int len = s.length();
        switch (len) {
            case 0: {
                firstDigitView.setText("");
                secondDigitView.setText("");
                break;
            }
            case 1: {
                firstDigitView.setText("" + s.charAt(0));
                secondDigitView.setText("");
                break;
            }
            case 2: {
                secondDigitView.setText("" + s.charAt(1));
                final String text = s.toString();
                // The text is copied now, so the delayed check sees these two digits even if the
                // input changes first.
                pinInput.postDelayed(() -> checkAnswerDelayed(text), 300);
                break;
            }
        }
    }
}
