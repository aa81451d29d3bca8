package lib.analytics.kit.core.common.check;

import lib.analytics.kit.core.common.log.Logger;

/**
 * A stand-in for the HMS Analytics kit's user-property check: the name starts with a letter and
 * holds letters, digits and underscores (at most 256 characters); the value is at most 256
 * characters.
 */
public class ProfileChecker {
    public static boolean isValid(String name, String value) {
        if (name == null || !name.matches("[a-zA-Z][a-zA-Z0-9_]{0,255}") || value == null || value.length() > 256) {
            Logger.warnCode("ProfileChecker", "PE-005", "user property is invalid: " + name);
            return false;
        }
        return true;
    }
}
