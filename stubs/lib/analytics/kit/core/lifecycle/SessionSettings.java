package lib.analytics.kit.core.lifecycle;

/**
 * A stand-in for the HMS Analytics kit's session settings: the session timeout (30 minutes unless
 * set) and how long queued events are kept (0 = until flushed), both in milliseconds.
 */
public class SessionSettings {
    private static final SessionSettings INSTANCE = new SessionSettings();

    private volatile long timeout = 30 * 60 * 1000L;
    private volatile long cacheTime;

    public static SessionSettings getInstance() {
        return INSTANCE;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getCacheTime() {
        return cacheTime;
    }
}
