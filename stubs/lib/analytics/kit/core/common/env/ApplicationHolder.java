package lib.analytics.kit.core.common.env;

import android.app.Application;
import android.content.Context;

import lib.analytics.kit.core.app.AppInfo;

/**
 * A stand-in for the HMS Analytics kit's application holder: the Application behind the context
 * set at init.
 */
public class ApplicationHolder {
    public static Application getApplication() {
        Context context = AppInfo.getContext();
        if (context != null && context.getApplicationContext() instanceof Application) {
            return (Application) context.getApplicationContext();
        }
        return null;
    }
}
