package lib.analytics.kit.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * A stand-in for the HMS Analytics kit's lifecycle monitor: while enabled, each resumed activity
 * is passed to PageTracker.trackActivity.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleMonitor INSTANCE = new LifecycleMonitor();

    private volatile boolean enabled = true;
    private Application registered;

    public static LifecycleMonitor getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void register(Application application) {
        if (application != null && application != registered) {
            if (registered != null) {
                registered.unregisterActivityLifecycleCallbacks(this);
            }
            application.registerActivityLifecycleCallbacks(this);
            registered = application;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (enabled) {
            PageTracker.getInstance().trackActivity(activity, System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
