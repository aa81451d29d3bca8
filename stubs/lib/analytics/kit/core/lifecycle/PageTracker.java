/*
 * A single shared tracker keeps the current page and the class name of the last tracked activity.
 * setScreen and startPage both replace the current page and report an "$EnterScreen" event.
 * endPage acts only when the given name matches the current page: it reports "$ExitScreen" with
 * the elapsed time and resets the current page to an empty one.
 */
package lib.analytics.kit.core.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import lib.analytics.kit.core.common.context.callback.ApiCallbacks;
import lib.analytics.kit.core.common.log.Logger;
import lib.analytics.kit.core.instance.EventReporter;

/**
 * A stand-in for the HMS Analytics kit's page tracker: keeps the current page (an empty page when
 * none) and the last resumed activity; entering a page records "$EnterScreen" and ending it
 * records "$ExitScreen" with its duration, on the "_openness_config_tag" instance.
 */
public class PageTracker {
    private static final PageTracker INSTANCE = new PageTracker();

    private volatile Page currentPage = new Page("", "", 0);
    private volatile String currentActivity;
    private volatile long activityTime;

    public static PageTracker getInstance() {
        return INSTANCE;
    }

    public static class Page {
        private final String name;
        private final String pageClass;
        private final long startTime;

        Page(String name, String pageClass, long startTime) {
            this.name = name == null ? "" : name;
            this.pageClass = pageClass;
            this.startTime = startTime;
        }

        public String getName() {
            return name;
        }

        public String getPageClass() {
            return pageClass;
        }
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public void trackActivity(Activity activity, long time) {
        this.currentActivity = activity.getClass().getName();
        this.activityTime = time;
    }

    public void setScreen(Activity activity, String page, String cls, Bundle bundle, long time) {
        enter(page, cls, bundle, time);
    }

    public void startPage(String page, String cls, Bundle bundle, long time, ApiCallbacks.Callback callback) {
        enter(page, cls, bundle, time);
        ApiCallbacks.complete(callback);
    }

    public void endPage(String page, long time, ApiCallbacks.Callback callback) {
        Page current = currentPage;
        if (page == null || !page.equals(current.getName())) {
            Logger.warn("PageTracker", "pageEnd: " + page + " is not the current page");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("$CurScreenName", current.getName());
        bundle.putLong("$Duration", time - current.startTime);
        currentPage = new Page("", "", 0);
        EventReporter.getInstance().event("_openness_config_tag", "$ExitScreen", bundle);
        ApiCallbacks.complete(callback);
    }

    private void enter(String page, String cls, Bundle bundle, long time) {
        currentPage = new Page(page, cls, time);
        Bundle params = bundle == null ? new Bundle() : new Bundle(bundle);
        params.putString("$CurScreenName", page);
        params.putString("$CurScreenClass", cls);
        EventReporter.getInstance().event("_openness_config_tag", "$EnterScreen", params);
    }
}
