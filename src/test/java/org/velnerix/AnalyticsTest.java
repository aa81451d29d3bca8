/*
 * Robolectric tests of analytics and the update check. The first follows the analytics instance
 * tagged L.ANALYTICS_TAG through logging and flushing events. The second runs AppUpdateChecker
 * with and without an offered update and reads the resulting toast or dialog. Both depend on work
 * posted to the main looper or on shared static state, so they idle the looper and reset that
 * state.
 */
package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.huawei.hms.analytics.HiAnalyticsInstanceManager;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.velnerix.util.AppUpdateChecker;

import cyrenor.android.utils.L;
import lib.analytics.kit.core.common.context.global.GlobalContext;
import lib.analytics.kit.core.instance.EventInstance;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** App start creates the instance and records the launch; app events are queued (bad ids refused) and flushed to the uploader. */
    @Test
    public void appStartAndEventsReachTheInstance() throws Exception {
        final HiAnalyticsInstanceManager analytics = HiAnalyticsInstanceManager.getInstance();
        final EventInstance instance = analytics.getInstanceByTag(L.ANALYTICS_TAG);
        assertTrue(names(instance.getEvents()).contains("$LaunchApp"));
        // Cleared so the next assertion sees only the events logged below.
        instance.clearData();

        L.logEvent("ruri_home");
        // An id containing a space is expected to be refused, leaving only ruri_home queued.
        L.logEvent("bad id");
        assertEquals(List.of("ruri_home"), names(instance.getEvents()));

        analytics.flushEvents(L.ANALYTICS_TAG);
        // A flush must empty the queue, and the last payload handed to the uploader must carry the
        // event first in its events array.
        assertTrue(instance.getEvents().isEmpty());
        final List<JSONObject> uploaded = GlobalContext.getInstance().getConfig().getUploader().getUploaded();
        final JSONArray sent = uploaded.get(uploaded.size() - 1).getJSONArray("events");
        assertEquals("ruri_home", sent.getJSONObject(0).getString("event"));
    }

    /** The update check shows "no update" unless the store offers one, which opens its dialog. */
    @Test
    public void updateCheckReportsNoUpdateOrOffersOne() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateChecker.checkUpdate(activity);
        // The check reports on the main looper, so the looper is idled before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sn), ShadowToast.getTextOfLatestToast());

        // The offered update is static state, reset in finally so later tests see no update.
        AppUpdateClient.setOfferedUpdate(new ApkUpgradeInfo("Reader", "2.0"));
        try {
            AppUpdateChecker.checkUpdate(activity);
            ShadowLooper.idleMainLooper();
        } finally {
            AppUpdateClient.setOfferedUpdate(null);
        }
        // The dialog message is expected to be the offered version string.
        assertEquals("2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static List<String> names(List<JSONObject> events) {
        final List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            // optString gives an empty string, instead of throwing, for an event without a name.
            names.add(event.optString("event"));
        }
        return names;
    }
}
