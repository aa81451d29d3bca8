package org.velnerix;

import android.content.Context;
import android.content.SharedPreferences;

import cyrenor.android.utils.CyrenorUtils;

/**
 * The app-lock PIN, in the app's private storage. A new PIN is first saved as pending, then saved
 * as the PIN once it has been entered again.
 */
public class PinStorage {

    private static final String FILE = "unlock_pin";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_PIN = "pin";

    private static SharedPreferences prefs() {
        return CyrenorUtils.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void savePin(int pin, boolean pending) {
        prefs().edit().putInt(pending ? KEY_PENDING : KEY_PIN, pin).apply();
    }

    public static boolean checkPin(int pin, boolean pending) {
        final String key = pending ? KEY_PENDING : KEY_PIN;
        final SharedPreferences prefs = prefs();
        return prefs.contains(key) && prefs.getInt(key, 0) == pin;
    }

    public static boolean hasPin() {
        return prefs().contains(KEY_PIN);
    }
}
