package org.velnerix;

import android.app.Application;

import com.huawei.hms.analytics.HiAnalyticsInstanceManager;

import org.velnerix.migrate.Database;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

public class App extends Application {

    public static final boolean DEBUG = false;
    /** Logging of the native engine's bridge. */
    public static final boolean LOG = DEBUG;

    public static boolean debug = DEBUG;
    public static boolean debugLogging = DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        CyrenorUtils.init(this, DEBUG);
        Database.init(this);
        HiAnalyticsInstanceManager analytics = HiAnalyticsInstanceManager.getInstance();
        analytics.init(this);
        analytics.createInstance(this, L.ANALYTICS_TAG, null);
        analytics.reportAppStart(this);
        analytics.onAppLaunch(L.ANALYTICS_TAG, true);
        analytics.reportReferrer();
    }
}
