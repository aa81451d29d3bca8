package com.huawei.hms.analytics;

import android.content.Context;

import java.util.Map;

import lib.analytics.kit.core.instance.EventInstance;

/**
 * A stand-in for the HMS Analytics SDK's InstanceFactory: its Builder makes the EventInstance for
 * a tag from the report URL, app id, channel and headers.
 */
public class InstanceFactory {

    public static class Builder {
        private final Context context;
        private String url;
        private String appId;
        private String channel;
        private Map<String, String> headers;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder withChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder withHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public EventInstance build(String tag) {
            return new EventInstance(context, tag, url, appId, channel, headers);
        }
    }
}
