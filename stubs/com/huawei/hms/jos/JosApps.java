package com.huawei.hms.jos;

import android.app.Activity;

/**
 * A stand-in for HMS Core's JosApps: hands out the app-store update client.
 */
public class JosApps {
    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
