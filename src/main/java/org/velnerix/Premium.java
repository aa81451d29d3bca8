package org.velnerix;

import org.velnerix.billing.Billing;

/**
 * The premium state: locked until the store reports the purchase. The answer is asked of the store
 * once and kept; reset() drops it, so the next check asks the store again.
 */
public class Premium {

    private static Boolean locked;

    public static synchronized boolean isLocked() {
        if (locked == null) {
            locked = !Billing.isPurchased();
        }
        return locked;
    }

    public static synchronized void reset() {
        locked = null;
    }
}
