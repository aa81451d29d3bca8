package lib.analytics.kit.core.common.context.global;

import android.content.Context;

import com.huawei.hms.analytics.upload.Uploader;

/**
 * A stand-in for the HMS Analytics kit's global context: one config that keeps the settings the
 * instance hands it (context, ids, referrer, push token, collection flag, uploader).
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
        private volatile String referrer;
        private volatile String installTime;
        private volatile String pushToken;
        private volatile String productId;
        private volatile String resourceId;
        private volatile String clientId;
        private volatile String intentAction;

        public Context getContext() { return context; }
        public void setContext(Context context) { this.context = context; }

        public boolean isCollectionEnabled() { return collectionEnabled; }
        public void setCollectionEnabled(boolean enabled) { this.collectionEnabled = enabled; }

        public Uploader getUploader() { return uploader; }
        public void setUploader(Uploader uploader) { this.uploader = uploader; }

        public String getReferrer() { return referrer; }
        public void setReferrer(String referrer) { this.referrer = referrer; }

        public String getInstallTime() { return installTime; }
        public void setInstallTime(String installTime) { this.installTime = installTime; }

        public String getPushToken() { return pushToken; }
        public void storePushToken(String pushToken) { this.pushToken = pushToken; }

        public String getProductId() { return productId; }
        public void setProductId(String productId) { this.productId = productId; }

        public String getResourceId() { return resourceId; }
        public void setResourceId(String resourceId) { this.resourceId = resourceId; }

        public String getClientId() { return clientId; }
        public void setClientId(String clientId) { this.clientId = clientId; }

        public String getIntentAction() { return intentAction; }
        public void setIntentAction(String intentAction) { this.intentAction = intentAction; }
    }
}
