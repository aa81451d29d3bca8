package lib.analytics.kit.core.runtime.state;

import android.content.Context;

import java.util.UUID;

import lib.analytics.async.result.AsyncResult;
import lib.analytics.kit.core.common.storage.SharedPrefs;

/**
 * A stand-in for the HMS Analytics kit's app instance id (AAID): a random id made once and kept as
 * "aaid" in the "global_v2" prefs.
 */
public class InstanceIdProvider {
    private static final InstanceIdProvider INSTANCE = new InstanceIdProvider();

    private volatile String id;

    public static InstanceIdProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void setUp(Context context) {
        id = SharedPrefs.getString(context, "global_v2", "aaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            SharedPrefs.putString(context, "global_v2", "aaid", id);
        }
    }

    public AsyncResult<String> getAppInstanceId() {
        return new AsyncResult<>(id);
    }
}
