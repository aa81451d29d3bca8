package org.velnerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.velnerix.widget.BaseActivity;
import org.velnerix.widget.MathUnlockFragment;
import org.velnerix.widget.PinUnlockFragment;

/**
 * The lock screen. It hosts the fragment for its screen key: PASS0 is the math question that
 * opens the PIN set-up, PASS1 and PASS2 enter the new PIN twice, and any other key asks for the
 * PIN. With no PIN saved yet, any other key starts the set-up at PASS0.
 */
public class UnlockActivity extends BaseActivity {

    public static final String SCREEN_PASS0 = "READERA_UNLOCK_SCREEN_PASS0";
    public static final String SCREEN_PASS1 = "READERA_UNLOCK_SCREEN_PASS1";
    public static final String SCREEN_PASS2 = "READERA_UNLOCK_SCREEN_PASS2";

    private static final String EXTRA_SCREEN = "unlock_screen";

    private String screen;

    /** The boolean comes from the callers (true from the filter prompt, false from the menu); no line shows its use. */
    public static void start(Activity activity, String screen, boolean fromPrompt) {
        final Intent intent = new Intent(activity, UnlockActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, where restored fragments attach and read it.
        if (savedInstanceState != null) {
            screen = savedInstanceState.getString(EXTRA_SCREEN);
        } else {
            screen = getIntent().getStringExtra(EXTRA_SCREEN);
            if (!SCREEN_PASS0.equals(screen) && !SCREEN_PASS1.equals(screen)
                    && !SCREEN_PASS2.equals(screen) && !PinStorage.hasPin()) {
                screen = SCREEN_PASS0;
            }
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SCREEN, screen);
    }

    public String getScreen() {
        return screen;
    }

    /** PASS0 goes on to PASS1, PASS1 to PASS2. */
    public void showNextScreen() {
        screen = SCREEN_PASS0.equals(screen) ? SCREEN_PASS1 : SCREEN_PASS2;
        showScreen();
    }

    private void showScreen() {
        final Fragment fragment = SCREEN_PASS0.equals(screen)
                ? new MathUnlockFragment() : new PinUnlockFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
