/*
 * onAttach records the UnlockActivity host and its screen, and onCreateView inflates unlock_screen
 * only for that host. initViews then finds the error, input, four digit cells and question views,
 * and registers the fragment as the input's text, key and focus listener. The listener methods
 * here do nothing or only show the keyboard, so subclasses supply the behaviour by overriding
 * them. initViews needs rootView set first, so a subclass in another host must assign rootView
 * before calling it.
 */
package org.velnerix.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.velnerix.R;

import org.velnerix.UnlockActivity;

/**
 * Base of the lock screens: a hidden-text input whose digits are shown one per cell, a question
 * line, a title and subtitle (a5f, a5e) and an error line. In UnlockActivity it builds that view;
 * in another host (NoteInfoFragment) it builds none and the subclass sets rootView itself.
 */
public class BaseUnlockFragment extends Fragment
        implements View.OnFocusChangeListener,
        View.OnKeyListener,
        TextWatcher {

    /**
     * Taken from UnlockActivity.getScreen at attach; stays null in any other host.
     */
    protected String screen;
    protected UnlockActivity unlockActivity;

    protected View rootView;
    protected View errorView;
    protected EditText pinInput;
    protected TextView firstDigitView;
    protected TextView secondDigitView;
    protected TextView thirdDigitView;
    protected TextView fourthDigitView;
    protected TextView questionView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves unlockActivity null, which makes onCreateView return no view.
        if (context instanceof UnlockActivity) {
            unlockActivity = (UnlockActivity) context;
            screen = unlockActivity.getScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (unlockActivity == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.unlock_screen, container, false);
        initViews();
        return rootView;
    }

    protected void initViews() {
        errorView = rootView.findViewById(R.id.unlock_error);
        pinInput = rootView.findViewById(R.id.unlock_input);
        firstDigitView = rootView.findViewById(R.id.unlock_digit1);
        secondDigitView = rootView.findViewById(R.id.unlock_digit2);
        thirdDigitView = rootView.findViewById(R.id.unlock_digit3);
        fourthDigitView = rootView.findViewById(R.id.unlock_digit4);
        questionView = rootView.findViewById(R.id.unlock_question);

        // The fragment itself receives every text change, key press and focus change of the hidden
        // input.
        pinInput.addTextChangedListener(this);
        pinInput.setOnKeyListener(this);
        pinInput.setOnFocusChangeListener(this);
    }

    /** The unlock is done: the lock screen closes. */
    protected void onUnlockSuccess() {
        unlockActivity.finish();
    }

    /**
     * If the input already has focus, requestFocus fires no focus change, so the keyboard is also
     * requested here directly.
     */
    static void focusInput(EditText input) {
        input.requestFocus();
        showKeyboard(input);
    }

    private static void showKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens the keyboard; losing focus leaves it as it is.
        if (hasFocus) {
            showKeyboard(v);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys go on to the input unchanged.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
