package lib.analytics.kit.core.common.context.global;

import android.content.Context;

import com.huawei.hms.analytics.upload.Uploader;

/**
 * A stand-in for the HMS Analytics kit's global context: one config that keeps the context, the
 * collection flag and the uploader; the ids, referrer and push token it is handed are not kept.
 */
public class GlobalContext {
    private static final GlobalContext INSTANCE = new GlobalContext();

    private final Config config = new Config();

    public static GlobalContext getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private volatile Context context;
        private volatile boolean collectionEnabled = true;
        private volatile Uploader uploader;

        public Context getContext() { return context; }
        public void setContext(Context context) { this.context = context; }

        public boolean isCollectionEnabled() { return collectionEnabled; }
        public void setCollectionEnabled(boolean enabled) { this.collectionEnabled = enabled; }

        public Uploader getUploader() { return uploader; }
        public void setUploader(Uploader uploader) { this.uploader = uploader; }

        public void setReferrer(String referrer) { }

        public void setInstallTime(String installTime) { }

        public void storePushToken(String pushToken) { }

        public void setProductId(String productId) { }

        public void setResourceId(String resourceId) { }

        public void setClientId(String clientId) { }

        public void setIntentAction(String intentAction) { }
    }
}
