package lib.analytics.kit.core.instance;

/**
 * A stand-in for the HMS Analytics kit's user id store: the user id set by the app, attached to
 * each event.
 */
public class UserIdStore {
    private static final UserIdStore INSTANCE = new UserIdStore();

    private volatile String userId = "";

    public static UserIdStore getInstance() {
        return INSTANCE;
    }

    public void storeUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
