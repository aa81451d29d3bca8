package org.velnerix;

import android.app.Application;

import androidx.work.Configuration;

import com.huawei.hms.analytics.HiAnalyticsInstanceManager;

import org.velnerix.migrate.Database;
import org.velnerix.saf.SafFileSystem;
import org.velnerix.service.Downloader;
import org.velnerix.service.LibraryPaths;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;

public class App extends Application implements Configuration.Provider {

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
        LibraryPaths.init();
        SafFileSystem.init();
        Downloader.init();
        HiAnalyticsInstanceManager analytics = HiAnalyticsInstanceManager.getInstance();
        analytics.init(this);
        analytics.createInstance(this, L.ANALYTICS_TAG, null);
        analytics.reportAppStart(this);
        analytics.onAppLaunch(L.ANALYTICS_TAG, true);
        analytics.reportReferrer();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
