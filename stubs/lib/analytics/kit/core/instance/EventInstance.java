package lib.analytics.kit.core.instance;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.huawei.hms.analytics.upload.Uploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lib.analytics.kit.core.common.context.callback.ApiCallbacks;
import lib.analytics.kit.core.common.context.global.GlobalContext;
import lib.analytics.kit.core.common.log.Logger;
import lib.analytics.kit.core.lifecycle.SessionSettings;
import lib.analytics.kit.core.runtime.state.RuntimeState;

/**
 * A stand-in for the HMS Analytics kit's per-tag instance: queues events in memory (dropped while
 * collection is off, and when older than the cache time), and hands them to the config's Uploader
 * on flush; streamed events are handed over at once.
 */
public class EventInstance {
    private final Context context;
    private final String tag;
    private final String url;
    private final String appId;
    private final String channel;
    private final Map<String, String> headers;
    private final List<JSONObject> events = new ArrayList<>();
    private volatile boolean androidIdEnabled;

    public EventInstance(Context context, String tag, String url, String appId, String channel, Map<String, String> headers) {
        this.context = context;
        this.tag = tag;
        this.url = url;
        this.appId = appId;
        this.channel = channel;
        this.headers = headers;
    }

    public void onEvent(int type, String eventId, Bundle bundle, ApiCallbacks.Callback callback) {
        if (!GlobalContext.getInstance().getConfig().isCollectionEnabled()) {
            Logger.warn("EventInstance", "collection is disabled, event dropped: " + eventId);
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject record = record(type, eventId, bundle, now);
        synchronized (events) {
            long cacheTime = SessionSettings.getInstance().getCacheTime();
            if (cacheTime > 0) {
                Iterator<JSONObject> it = events.iterator();
                while (it.hasNext()) {
                    if (it.next().optLong("time") < now - cacheTime) {
                        it.remove();
                    }
                }
            }
            events.add(record);
        }
        ApiCallbacks.complete(callback);
    }

    public void onStreamEvent(int type, String eventId, Bundle bundle, long time) {
        List<JSONObject> batch = new ArrayList<>();
        batch.add(record(type, eventId, bundle, time));
        if (!upload(batch)) {
            synchronized (events) {
                events.addAll(batch);
            }
        }
    }

    /**
     * Hands the queued events of this type to the uploader; they stay queued when there is none.
     */
    public void flush(int type) {
        List<JSONObject> batch = new ArrayList<>();
        synchronized (events) {
            Iterator<JSONObject> it = events.iterator();
            while (it.hasNext()) {
                JSONObject record = it.next();
                if (record.optInt("type") == type) {
                    batch.add(record);
                    it.remove();
                }
            }
        }
        if (!batch.isEmpty() && !upload(batch)) {
            synchronized (events) {
                events.addAll(0, batch);
            }
        }
    }

    public void clearData() {
        synchronized (events) {
            events.clear();
        }
    }

    public void enableAndroidId(boolean enabled) {
        this.androidIdEnabled = enabled;
    }

    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private boolean upload(List<JSONObject> batch) {
        Uploader uploader = GlobalContext.getInstance().getConfig().getUploader();
        if (uploader == null) {
            Logger.warn("EventInstance", "no uploader, events kept: " + tag);
            return false;
        }
        Map<String, String> sent = headers == null ? new HashMap<>() : new HashMap<>(headers);
        sent.put("App-Id", String.valueOf(appId));
        sent.put("channel", String.valueOf(channel));
        if (androidIdEnabled) {
            sent.put("android_id", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        }
        uploader.upload(url, sent, batch);
        return true;
    }

    private JSONObject record(int type, String eventId, Bundle bundle, long time) {
        JSONObject record = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    params.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            record.put("type", type);
            record.put("event", eventId);
            record.put("time", time);
            record.put("session", RuntimeState.getInstance().sessionId(time));
            record.put("user_id", UserIdStore.getInstance().getUserId());
            record.put("params", params);
        } catch (JSONException e) {
            Logger.warn("EventInstance", "event params error: " + eventId);
        }
        return record;
    }
}
