package lib.analytics.kit.core.common.check;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import lib.analytics.kit.core.common.log.Logger;

/**
 * A stand-in for the HMS Analytics kit's parameter checks: ids start with a letter and hold letters,
 * digits and underscores (at most 256 characters); parameter values are strings (at most 8192
 * characters), numbers or booleans.
 */
public class ParamChecker {
    private static final String ID_REGEX = "[a-zA-Z][a-zA-Z0-9_]{0,255}";

    public static boolean checkLength(String name, String value, int max) {
        if (value == null || value.length() > max) {
            Logger.warnCode("ParamChecker", "PE-002", name + " is null or longer than " + max);
            return false;
        }
        return true;
    }

    public static String checkOrDefault(String name, String value, String regex, String def) {
        if (value != null && value.matches(regex)) {
            return value;
        }
        Logger.warn("ParamChecker", name + " is invalid, default used");
        return def;
    }

    public static boolean matchesAny(String value, String[] names) {
        for (String name : names) {
            if (name.equals(value)) {
                Logger.warnCode("ParamChecker", "PE-003", value + " is a reserved event id");
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEventId(String eventId) {
        if (eventId == null || !eventId.matches(ID_REGEX)) {
            Logger.warnCode("ParamChecker", "PE-004", "event id is invalid: " + eventId);
            return false;
        }
        return true;
    }

    public static List<String> findInvalidParams(Bundle bundle) {
        List<String> invalid = new ArrayList<>();
        if (bundle == null) {
            return invalid;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            boolean ok = key.matches(ID_REGEX)
                    && ((value instanceof String && ((String) value).length() <= 8192)
                    || value instanceof Number || value instanceof Boolean);
            if (!ok) {
                invalid.add(key);
            }
        }
        return invalid;
    }
}
