package lib.analytics.kit.core.common.profile;

import org.json.JSONException;
import org.json.JSONObject;

import lib.analytics.kit.core.app.AppInfo;
import lib.analytics.kit.core.common.storage.SharedPrefs;

/**
 * A stand-in for the HMS Analytics kit's user-property store: the properties are kept as one JSON
 * object under "user_profiles" in the "global_v2" prefs.
 */
public class UserProfileStore {
    private static final UserProfileStore INSTANCE = new UserProfileStore();

    public static UserProfileStore getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        SharedPrefs.remove(AppInfo.getContext(), "global_v2", "user_profiles");
    }

    public synchronized void setProfile(String name, String value) throws JSONException {
        JSONObject profiles = getProfiles();
        if (profiles == null) {
            profiles = new JSONObject();
        }
        profiles.put(name, value);
        SharedPrefs.putString(AppInfo.getContext(), "global_v2", "user_profiles", profiles.toString());
    }

    /**
     * Null when no property is stored.
     */
    public synchronized JSONObject getProfiles() throws JSONException {
        String text = SharedPrefs.getString(AppInfo.getContext(), "global_v2", "user_profiles", null);
        return text == null ? null : new JSONObject(text);
    }
}
