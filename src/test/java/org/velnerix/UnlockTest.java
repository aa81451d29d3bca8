/*
 * Walks UnlockActivity through a math question, then setting a PIN twice or entering a saved one.
 * Input is written straight into the field's Editable and checked only after the main looper runs
 * 300 ms, so the tests can change the digits between the edit and the check. The last test turns
 * library filters on and checks the Premium lock against the billing test switch.
 */
package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.velnerix.billing.Billing;
import org.velnerix.pref.Prefs;
import org.velnerix.widget.MathUnlockFragment;

import cyrenor.android.utils.CyrenorUtils;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    /** The library menu's Unlock item opens the lock screen. */
    private static UnlockActivity openUnlock() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only records the started intent, so the activity is built from it.
        shadowOf(main).clickMenuItem(R.id.e8);
        return Robolectric.buildActivity(UnlockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Puts the digits into the field's text, as a keyboard edits it. */
    private static void edit(Activity a, String digits) {
        final Editable text = ((EditText) a.findViewById(R.id.unlock_input)).getText();
        // The field's own Editable is changed in place, the way a keyboard edit would change it.
        text.replace(0, text.length(), digits);
    }

    /** Types the digits; the screen checks them 300 ms later. */
    private static void type(Activity a, String digits) {
        edit(a, digits);
        // Advancing the looper by 300 ms runs the delayed check that the edit scheduled.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String answer(Activity a) {
        // The question is split on spaces and tokens 0 and 2 are multiplied, so tokens 6 and 7
        // give "42"; token 1 is skipped.
        final String[] q = text(a, R.id.unlock_question).split(" ");
        return String.valueOf(Integer.parseInt(q[0]) * Integer.parseInt(q[2]));
    }

    private static boolean errorShown(Activity a) {
        return a.findViewById(R.id.unlock_error).isShown();
    }

    /** Without a PIN: the math question, then the new PIN twice; a mismatch says so and asks again. */
    @Test
    public void setPinAfterMathQuestion() {
        final UnlockActivity u = openUnlock();
        type(u, answer(u));
        // After the right answer, the a5f prompt asks for the new PIN (pp), then asks for it again
        // (po).
        assertEquals(u.getString(R.string.pp), text(u, R.id.a5f));
        type(u, "1234");
        assertEquals(u.getString(R.string.po), text(u, R.id.a5f));
        type(u, "4321");
        // 4321 does not match 1234, so the error shows, the field is cleared and no PIN is stored
        // yet.
        assertTrue(errorShown(u));
        assertEquals("", text(u, R.id.unlock_input));
        assertFalse(PinStorage.hasPin());
        // Entering 1234 again matches, and the PIN is stored.
        type(u, "1234");
        assertTrue(u.isFinishing());
        assertTrue(PinStorage.checkPin(1234, false));
    }

    /**
     * With a PIN: a wrong one shows the error and clears the digits, the right one ends the unlock,
     * also when a digit is deleted before its check.
     */
    @Test
    public void pinUnlock() {
        // With a saved PIN, the screen opens at the PIN prompt pm instead of the math question.
        PinStorage.savePin(1234, false);
        final UnlockActivity u = openUnlock();
        assertEquals(u.getString(R.string.pm), text(u, R.id.a5f));
        type(u, "1111");
        assertTrue(errorShown(u));
        // The three texts are joined, so the input and both digit views must all be empty after
        // the wrong PIN.
        assertEquals("", text(u, R.id.unlock_input) + text(u, R.id.unlock_digit1) + text(u, R.id.unlock_digit4));
        assertFalse(u.isFinishing());
        // "1234" is put in with no looper time, then cut to "123" before the check runs; the
        // unlock still ends.
        edit(u, "1234");
        type(u, "123");
        assertTrue(u.isFinishing());
    }

    /**
     * A wrong answer shows the error and a new question, whose answer, cleared before its check,
     * then goes on to the PIN.
     */
    @Test
    public void mathWrongAnswerAsksNewQuestion() {
        final UnlockActivity u = openUnlock();
        // "10" is rejected here, and the screen stays on MathUnlockFragment with a new question.
        type(u, "10");
        assertTrue(errorShown(u));
        assertEquals("", text(u, R.id.unlock_input));
        assertTrue(u.getSupportFragmentManager().getFragments().get(0) instanceof MathUnlockFragment);
        // The new question's answer is put in and then cleared before its check runs, yet the
        // screen still moves on to setting the PIN.
        edit(u, answer(u));
        type(u, "");
        assertEquals(u.getString(R.string.pp), text(u, R.id.a5f));
        assertFalse(u.getSupportFragmentManager().getFragments().get(0) instanceof MathUnlockFragment);
    }

    /**
     * With a filter on and nothing to show, the library's prompt offers the unlock while Premium is
     * locked; resetting asks the billing again, which stays unpaid unless the test says otherwise.
     */
    @Test
    public void filterPromptOpensUnlockWhilePremiumLocked() throws Exception {
        // Filters are turned on in "prefs" and an UNREAD library filter is saved; forgetPrefs
        // makes Prefs read them anew before MainActivity starts.
        CyrenorUtils.context.getSharedPreferences("prefs", 0).edit().putBoolean("filtersEnabled", true).commit();
        CyrenorUtils.getPrefs().edit().putStringSet("library_filters", Set.of("UNREAD")).commit();
        forgetPrefs();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // h1 is shown only once the filtered library has loaded, so it is awaited.
        NotesTest.waitFor(() -> main.findViewById(R.id.h1).isShown());
        main.findViewById(R.id.h1).performClick();
        assertEquals(UnlockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Clicked while unpaid, cu leaves Premium locked; after setPurchasedForTest(true), a
        // second click unlocks it.
        shadowOf(main).clickMenuItem(R.id.cu);
        assertTrue(Premium.isLocked());
        Billing.setPurchasedForTest(true);
        shadowOf(main).clickMenuItem(R.id.cu);
        assertFalse(Premium.isLocked());
    }

    @After
    public void tearDown() throws Exception {
        // Purchase, lock and cached settings are reset so the next test does not inherit them.
        Billing.setPurchasedForTest(false);
        Premium.reset();
        forgetPrefs();
    }

    /** Drops the in-memory settings, as a restart would. */
    public static void forgetPrefs() throws Exception {
        // Does the same as TestApp.clear on Prefs.current, but lets the reflection exception
        // through unwrapped.
        final Field current = Prefs.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
    }
}
