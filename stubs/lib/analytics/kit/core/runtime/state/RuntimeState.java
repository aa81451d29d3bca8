package lib.analytics.kit.core.runtime.state;

import java.util.UUID;

import lib.analytics.kit.core.lifecycle.SessionSettings;

/**
 * A stand-in for the HMS Analytics kit's runtime state: the current session, which a new one
 * replaces after the session timeout passes without events, and which reset() drops.
 */
public class RuntimeState {
    private static final RuntimeState INSTANCE = new RuntimeState();

    private String sessionId;
    private long lastTime;

    public static RuntimeState getInstance() {
        return INSTANCE;
    }

    public synchronized String sessionId(long time) {
        if (sessionId == null || time - lastTime > SessionSettings.getInstance().getTimeout()) {
            sessionId = UUID.randomUUID().toString().replace("-", "");
        }
        lastTime = time;
        return sessionId;
    }

    public synchronized void reset() {
        sessionId = null;
        lastTime = 0;
    }
}
