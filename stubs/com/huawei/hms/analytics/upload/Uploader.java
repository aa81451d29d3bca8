package com.huawei.hms.analytics.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the HMS base SDK's analytics Uploader. It opens no connection: each batch handed
 * to it (report URL from the services config, headers, events) is kept on this machine, in memory,
 * and can be read back with getUploaded().
 */
public class Uploader {
    private final List<JSONObject> uploaded = new ArrayList<>();

    public Uploader(Context context, List<String> urls) throws UploadErrors.UploadUrlException {
        if (urls == null || urls.isEmpty()) {
            throw new UploadErrors.UploadUrlException("no upload url");
        }
        for (String url : urls) {
            if (!url.toLowerCase(Locale.US).startsWith("https://")) {
                throw new UploadErrors.UploadUrlException("upload url must be https: " + url);
            }
        }
    }

    public synchronized void upload(String url, Map<String, String> headers, List<JSONObject> events) {
        JSONObject batch = new JSONObject();
        try {
            batch.put("url", url);
            batch.put("headers", new JSONObject(headers));
            batch.put("events", new JSONArray(events));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        uploaded.add(batch);
    }

    public synchronized List<JSONObject> getUploaded() {
        return new ArrayList<>(uploaded);
    }
}
