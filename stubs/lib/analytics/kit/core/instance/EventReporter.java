package lib.analytics.kit.core.instance;

import android.os.Bundle;

import com.huawei.hms.analytics.HiAnalyticsInstanceManager;

import lib.analytics.kit.core.common.log.Logger;

/**
 * A stand-in for the HMS Analytics kit's event reporter: passes the kit's own events to the
 * instance registered for the tag. API-call records go to the "_openness_config_tag" instance as
 * type-1 events.
 */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    private EventInstance find(String tag) {
        EventInstance instance = HiAnalyticsInstanceManager.getInstance().getInstanceByTag(tag);
        if (instance == null) {
            Logger.warn("EventReporter", "no instance for tag " + tag);
        }
        return instance;
    }

    public void event(String tag, String eventId, Bundle bundle) {
        EventInstance instance = find(tag);
        if (instance != null) {
            instance.onEvent(0, eventId, bundle, null);
        }
    }

    public void eventWithoutParams(String tag, String eventId) {
        event(tag, eventId, new Bundle());
    }

    public void streamEvent(String tag, int type, String eventId, Bundle bundle, long time) {
        EventInstance instance = find(tag);
        if (instance != null) {
            instance.onStreamEvent(type, eventId, bundle, time);
        }
    }

    public void streamEventWithoutParams(String tag, int type, String eventId) {
        streamEvent(tag, type, eventId, new Bundle(), System.currentTimeMillis());
    }

    public void upgradeEvent(String tag, String eventId, String curVer, String lastVer) {
        event(tag, eventId, versions(curVer, lastVer));
    }

    public void streamUpgradeEvent(String tag, int type, String eventId, String curVer, String lastVer) {
        streamEvent(tag, type, eventId, versions(curVer, lastVer), System.currentTimeMillis());
    }

    public void recordApiCall(Bundle bundle) {
        EventInstance instance = find("_openness_config_tag");
        if (instance != null) {
            instance.onEvent(1, "$ApiCall", bundle, null);
        }
    }

    private Bundle versions(String curVer, String lastVer) {
        Bundle bundle = new Bundle();
        bundle.putString("$CurrentVersion", curVer);
        bundle.putString("$PreviousVersion", lastVer);
        return bundle;
    }
}
