/*
 * Provides a setupActivity hook whose body takes no action.
 */
package org.velnerix;

class MainActivityHelper {

    public static void setupActivity(final MainActivity activity) {
    }
}
