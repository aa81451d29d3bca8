package org.velnerix.billing;

/**
 * A stand-in for the app store's billing service (the purchase check behind Premium), which is not
 * rebuilt. It always answers "unpaid". Only a test's own call to setPurchasedForTest may change
 * that; nothing in the app calls it.
 */
public class Billing {

    private static volatile boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
