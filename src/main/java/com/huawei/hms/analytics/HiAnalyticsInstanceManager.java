/*
 * Holds the analytics kit's shared configuration as a single object and routes public API calls to
 * per-tag EventInstance objects. init reads the app id, channel and collector URLs from the
 * services config. It turns the URLs into validUrls and registry entries, then builds the
 * Uploader. createInstance builds an EventInstance for each tag from that url, app id and channel,
 * so it needs a successful init first or it logs and returns. Most API methods look up the
 * instance by tag, stop when it is absent or analyticsEnabled is false, delegate to a tracking or
 * storage singleton, and then complete the caller's callback.
 */
package com.huawei.hms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.agconnect.config.AGConnectServicesConfig;

import com.huawei.hms.analytics.upload.UploadErrors;
import com.huawei.hms.analytics.upload.Uploader;

import lib.analytics.async.result.AsyncResult;
import lib.analytics.kit.core.app.AppInfo;
import lib.analytics.kit.core.common.check.ParamChecker;
import lib.analytics.kit.core.common.check.ProfileChecker;
import lib.analytics.kit.core.common.check.UrlChecker;
import lib.analytics.kit.core.common.context.callback.ApiCallbacks;
import lib.analytics.kit.core.common.context.global.GlobalContext;
import lib.analytics.kit.core.common.env.ApplicationHolder;
import lib.analytics.kit.core.common.env.DeviceInfo;
import lib.analytics.kit.core.common.log.Logger;
import lib.analytics.kit.core.common.profile.UserProfileStore;
import lib.analytics.kit.core.common.storage.SharedPrefs;
import lib.analytics.kit.core.common.task.executor.BackgroundTask;
import lib.analytics.kit.core.common.task.executor.TaskExecutor;
import lib.analytics.kit.core.common.task.jobs.InitTask;
import lib.analytics.kit.core.common.url.UrlRegistry;
import lib.analytics.kit.core.constants.EventNames;
import lib.analytics.kit.core.instance.EventInstance;
import lib.analytics.kit.core.instance.EventReporter;
import lib.analytics.kit.core.instance.UserIdStore;
import lib.analytics.kit.core.lifecycle.LifecycleMonitor;
import lib.analytics.kit.core.lifecycle.PageTracker;
import lib.analytics.kit.core.lifecycle.SessionSettings;
import lib.analytics.kit.core.runtime.state.DebugMode;
import lib.analytics.kit.core.runtime.state.InstanceIdProvider;
import lib.analytics.kit.core.runtime.state.RuntimeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HiAnalyticsInstanceManager {

    /**
     * Created eagerly, and the constructor is private, so getInstance always hands out this same
     * object.
     */
    private static HiAnalyticsInstanceManager instance = new HiAnalyticsInstanceManager();

    private String appId;

    private String channelId;

    /**
     * Filled by parseUrls with every accepted https collector URL, then passed to the Uploader in
     * init.
     */
    private List<String> validUrls = new ArrayList<>();

    /**
     * Report URL picked from the url registry in init; createInstance refuses to build an instance
     * while this is empty.
     */
    private String url;

    private Uploader uploader;

    /**
     * Instances keyed by tag; createInstance only adds a tag that is not present yet, so the first
     * instance for a tag is kept.
     */
    public Map<String, EventInstance> instances = new ConcurrentHashMap<>();

    /**
     * Collection switch shared by most methods: loaded from preferences in init with default true,
     * changed by setAnalyticsEnabled, and mirrored into the global config and lifecycle monitor.
     */
    private boolean analyticsEnabled = true;

    /**
     * Set only as the last step of init, so an init that throws leaves it false and a later call
     * runs the whole setup again.
     */
    private volatile boolean initialized = false;

    /**
     * Queries the app market for the install referrer, then reports the first-open event.
     */
    static class ReferrerTask implements BackgroundTask {
        private Context context;

        private ReferrerTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            ContentResolver contentResolver = this.context.getContentResolver();
            // The package name goes in as the selection argument with a null selection string, so
            // the provider decides how to match it.
            Uri uri = Uri.parse("content://com.huawei.appmarket.commondata/item/5");
            String packageName = this.context.getPackageName();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, null, null, new String[]{packageName}, null);
                // A null cursor means the provider could not be reached; the failure flag set here
                // makes reportReferrer skip every later query.
                if (cursor == null) {
                    Logger.warnCode("HiAnalyticsInstanceManager", "IE-002", "Cannot find the App from AG.");
                    SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", true);
                } else if (cursor.getCount() >= 1) {
                    Logger.info("HiAnalyticsInstanceManager", "referrer query success!");
                    cursor.moveToFirst();
                    String referrer = cursor.getString(0);
                    if (TextUtils.isEmpty(referrer)) {
                        Logger.warnCode("HiAnalyticsInstanceManager", "PE-001", "referrer is null");
                    }
                    String installTime = cursor.getString(2);
                    if (TextUtils.isEmpty(installTime)) {
                        Logger.warnCode("HiAnalyticsInstanceManager", "PE-001", "installTime is nll");
                    }
                    GlobalContext.getInstance().getConfig().setReferrer(referrer);
                    GlobalContext.getInstance().getConfig().setInstallTime(installTime);
                    // In debug mode the reported flag stays unset, so reportReferrer will query
                    // again on later launches.
                    if (!DebugMode.isEnabled(AppInfo.getContext())) {
                        SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isReferrerReported", true);
                    }
                } else {
                    Logger.warnCode("HiAnalyticsInstanceManager", "IE-002", packageName + " has no referrer info stored in AG!");
                    SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", true);
                }
            } catch (IllegalStateException e) {
                Logger.error("HiAnalyticsInstanceManager", "Referrer query IllegalStateException!");
                SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", true);
            } catch (CursorIndexOutOfBoundsException e2) {
                Logger.error("HiAnalyticsInstanceManager", "Referrer query CursorIndexOutOfBoundsException!");
                SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", true);
            } catch (Exception e3) {
                Logger.error("HiAnalyticsInstanceManager", "Referrer query Exception!");
                SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", true);
            } finally {
                // The first-open handling runs whatever the query outcome, including after any
                // caught exception.
                if (cursor != null) {
                    cursor.close();
                }
                // Debug mode streams the first-open event on every run; otherwise the isFirstRun
                // preference lets it be queued once and is then set to true.
                if (DebugMode.isEnabled(AppInfo.getContext())) {
                    Logger.info("HiAnalyticsInstanceManager", "debugview FirstOpen");
                    EventReporter.getInstance().streamEventWithoutParams("_openness_config_tag", 0, "$AppFirstOpen");
                } else if (!SharedPrefs.getBoolean(AppInfo.getContext(), "global_v2", "isFirstRun", false)) {
                    Logger.info("HiAnalyticsInstanceManager", "normal FirstOpen");
                    EventReporter.getInstance().eventWithoutParams("_openness_config_tag", "$AppFirstOpen");
                    SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "isFirstRun", true);
                }
            }
        }
    }

    private HiAnalyticsInstanceManager() {
    }

    public static HiAnalyticsInstanceManager getInstance() {
        return instance;
    }

    /**
     * Each top-level value is turned into a string with toString, so a number 5 becomes "5" and a
     * nested object becomes its JSON text.
     */
    private Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key).toString());
        }
        return map;
    }

    private void recordActivity(Activity activity, long time) {
        PageTracker.getInstance().trackActivity(activity, time);
    }

    /**
     * pageName and screenClass must both pass the 256-length check; if either fails the screen is
     * simply not reported from here.
     */
    private void reportScreen(Activity activity, String pageName, String screenClass, Bundle bundle, long time) {
        if (!ParamChecker.checkLength("pageName", pageName, 256)) {
            return;
        }
        if (ParamChecker.checkLength("screenClassOverride", screenClass, 256)) {
            PageTracker.getInstance().setScreen(activity, pageName, screenClass, bundle, time);
        }
    }

    private void reportPageEnd(String pageName, long time, ApiCallbacks.Callback callback) {
        PageTracker.getInstance().endPage(pageName, time, callback);
    }

    /**
     * Same length checks as reportScreen, but it logs which of the two names was rejected.
     */
    private void enterPage(String pageName, String pageClass, Bundle bundle, long time, ApiCallbacks.Callback callback) {
        if (!ParamChecker.checkLength("pageName", pageName, 256)) {
            Logger.warn("opennessSdk", "onPageEnter: pageName check failed");
        } else if (ParamChecker.checkLength("screenClassOverride", pageClass, 256)) {
            PageTracker.getInstance().startPage(pageName, pageClass, bundle, time, callback);
        } else {
            Logger.warn("opennessSdk", "onPageEnter: screenClassOverride check failed");
        }
    }

    /**
     * Removes the persisted token and also blanks the in-memory one, so neither copy survives.
     */
    private void clearPushToken() {
        SharedPrefs.remove(AppInfo.getContext(), "global_v2", "push_token");
        GlobalContext.getInstance().getConfig().storePushToken("");
    }

    private EventInstance findInstance(String tag) {
        return this.instances.get(tag);
    }

    /**
     * Splits the configured collector URLs, rejects plain http, defaults to https
     * and returns the report addresses of the valid ones.
     */
    private String[] parseUrls(String urls) {
        List<String> reportUrls = new ArrayList<>();
        for (String url : urls.split(",")) {
            String lowerCase = url.toLowerCase(Locale.US);
            if (lowerCase.startsWith("http://")) {
                Logger.error("HiAnalyticsInstanceManager", "URL cannot be http protocol");
            } else {
                if (!lowerCase.startsWith("https://")) {
                    url = "https://" + url;
                }
                if (UrlChecker.isValid(url)) {
                    this.validUrls.add(url);
                    // The kept base URL goes to validUrls for the Uploader, while the returned
                    // list holds the base with the report path appended through the {url}
                    // placeholder.
                    reportUrls.add("{url}/common/hmshioperqrt".replace("{url}", url));
                }
            }
        }
        // The array can be empty when no entry survives; init treats that as a fatal configuration
        // error.
        return reportUrls.toArray(new String[reportUrls.size()]);
    }

    /**
     * Returns null when no instance was created for the tag.
     */
    public EventInstance getInstanceByTag(String tag) {
        return this.instances.get(tag);
    }

    public void deleteCache(long time) {
        SessionSettings.getInstance().setCacheTime(time);
    }

    /**
     * synchronized together with the initialized flag means only the first successful call does
     * the setup and later calls return at once.
     */
    public synchronized void init(Context context) {
        if (!this.initialized) {
            Context applicationContext = context.getApplicationContext();
            // A stored preference overrides the default true, so a disable set through
            // setAnalyticsEnabled lasts across restarts.
            this.analyticsEnabled = SharedPrefs.getBoolean(applicationContext, "global_v2", "is_analytics_enabled", true);
            GlobalContext.getInstance().getConfig().setCollectionEnabled(this.analyticsEnabled);
            LifecycleMonitor.getInstance().setEnabled(this.analyticsEnabled);
            GlobalContext.getInstance().getConfig().setContext(applicationContext);
            AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(applicationContext);
            String appIdValue = config.getString("client/app_id");
            String productId = config.getString("client/product_id", "");
            String collectorUrl = config.getString("service/analytics/collector_url");
            String resourceId = config.getString("service/analytics/resource_id", "");
            setChannelId(config.getString("service/analytics/channel_id", "Unknown"));
            String clientId = config.getString("client/client_id", "");
            GlobalContext.getInstance().getConfig().setProductId(productId);
            GlobalContext.getInstance().getConfig().setResourceId(resourceId);
            GlobalContext.getInstance().getConfig().setClientId(clientId);
            // A missing collector URL throws before initialized is set. By then the enabled flag,
            // context and product, resource and client ids have already been written to the global
            // config.
            if (TextUtils.isEmpty(collectorUrl)) {
                Logger.errorCode("HiAnalyticsInstanceManager", "CE-001", "Cannot find url from agconnect-service.json");
                throw new IllegalArgumentException("analytics url is empty");
            }
            String[] reportUrls = parseUrls(collectorUrl);
            if (reportUrls.length == 0) {
                Logger.error("HiAnalyticsInstanceManager", "analytics url is empty");
                throw new IllegalArgumentException("analytics url check failed");
            }
            // The report URLs are registered under the openness tag and one is read back with
            // findUrl; that value is the url every later createInstance uses.
            UrlRegistry.getInstance().putUrls("openness_url_tag", reportUrls);
            setUrl(UrlRegistry.getInstance().findUrl("openness_url_tag"));
            InstanceIdProvider.getInstance().setUp(applicationContext);
            InitTask initTask = new InitTask();
            TaskExecutor.getInstance().execute(initTask);
            // The app id must match the pattern (a first character from the allowed set, then up
            // to 255 more); otherwise the package name is used as the app id.
            setAppId(ParamChecker.checkOrDefault("appID", appIdValue, "[a-zA-Z0-9_][a-zA-Z0-9. _-]{0,255}", applicationContext.getPackageName()));
            // An upload URL error or a missing base library is only logged, so init still
            // completes with no uploader given to the global config.
            try {
                this.uploader = new Uploader(context, this.validUrls);
                GlobalContext.getInstance().getConfig().setUploader(this.uploader);
            } catch (UploadErrors.UploadUrlException e) {
                Logger.warn("HiAnalyticsInstanceManager", "UploadUrlException: " + e.getMessage());
            } catch (NoClassDefFoundError e2) {
                Logger.errorCode("HiAnalyticsInstanceManager", "IE-005", "Missing base sdk");
            }
            this.initialized = true;
        }
    }

    /**
     * Does nothing for a tag that already exists, even when a different service is passed, so the
     * first call's headers stay in force.
     */
    public void createInstance(Context context, String tag, String service) {
        if (!this.instances.containsKey(tag)) {
            // Without a url from init no instance is built, so later calls with this tag log the
            // not-initialized error.
            if (TextUtils.isEmpty(getUrl())) {
                Logger.errorCode("HiAnalyticsInstanceManager", "SE-001", "Failed to initialize the Analytics Kit.url is empty");
                return;
            }
            Map<String, String> headers = null;
            // The ha-sdk-service header is added only when service is non-empty; otherwise null
            // headers go to the builder.
            if (!TextUtils.isEmpty(service)) {
                headers = new HashMap<>();
                headers.put("ha-sdk-service", service);
            }
            EventInstance created = new InstanceFactory.Builder(context).withUrl(getUrl()).withAppId(getAppId()).withChannel(getChannelId()).withHeaders(headers).build(tag);
            this.instances.put(tag, created);
        }
    }

    public void setCurrentActivity(String tag, Activity activity, String screenName, String screenClass, ApiCallbacks.Callback callback) {
        Logger.info("HiAnalyticsInstanceManager", "setCurrentActivity() is executed");
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.warnCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // This check comes after the instance and enabled checks, so a null activity or empty
            // screen name is only reported once the kit is ready.
            if (activity == null || TextUtils.isEmpty(screenName)) {
                Logger.warnCode("HiAnalyticsInstanceManager", "PE-001", " activity is null,or screenName is null");
                return;
            }
            // An empty screenClass falls back to the activity's canonical class name.
            String canonicalName = TextUtils.isEmpty(screenClass) ? activity.getClass().getCanonicalName() : screenClass;
            // The activity is recorded first, and both steps share one timestamp so they line up
            // in time.
            recordActivity(activity, currentTimeMillis);
            reportScreen(activity, screenName, canonicalName, new Bundle(), currentTimeMillis);
            // The callback completes even when reportScreen rejected the names.
            ApiCallbacks.complete(callback);
        }
    }

    public void onBackground(String tag, ApiCallbacks.Callback callback) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.warnCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else {
            // Going to background resets the runtime state, user profiles, push token and instance
            // data, in that order.
            RuntimeState.getInstance().reset();
            UserProfileStore.getInstance().clear();
            clearPushToken();
            analyticsInstance.clearData();
            ApiCallbacks.complete(callback);
        }
    }

    public void onEvent(String eventId, String apiName) {
        // Reports a successful API call with result "0", an empty error code and zero cost.
        onEventWithResult(eventId, apiName, "0");
    }

    public void onEventParams(String tag, String eventId, Bundle bundle) {
        sendEvent(tag, eventId, bundle, null);
    }

    /**
     * Reserved event names and invalid event ids are ignored without a log line here. Any invalid
     * bundle parameter rejects the whole event. In all these cases the callback is never
     * completed.
     */
    public void onEventParamsChecked(String tag, String eventId, Bundle bundle, ApiCallbacks.Callback callback) {
        if (!ParamChecker.matchesAny(eventId, EventNames.RESERVED_EVENTS)) {
            if (ParamChecker.isValidEventId(eventId)) {
                if (ParamChecker.findInvalidParams(bundle).size() != 0) {
                    Logger.warnCode("HiAnalyticsInstanceManager", "PE-006", "bundle params is invalid.");
                } else {
                    sendEvent(tag, eventId, bundle, callback);
                }
            }
        }
    }

    public void onPageStart(String pageName, String pageClass, ApiCallbacks.Callback callback) {
        Logger.info("opennessSdk", "pageStart() is executed");
        // Page tracking works only through the instance created for the openness config tag,
        // whatever tag other calls use.
        if (findInstance("_openness_config_tag") == null) {
            Logger.error("opennessSdk", "init first.");
        } else if (!this.analyticsEnabled) {
            Logger.warn("opennessSdk", "Data acquisition has been closed");
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // Only both names being empty is rejected; either one alone is enough to start a page.
            if (TextUtils.isEmpty(pageName) && TextUtils.isEmpty(pageClass)) {
                Logger.info("opennessSdk", " pageStart : pageName or pageClassName cannot be null");
            } else if (PageTracker.getInstance().getCurrentPage().getName().equals(pageName)) {
                Logger.info("opennessSdk", " pageStart : pageName cannot be equals to previous pageName");
            } else {
                enterPage(pageName, pageClass, new Bundle(), currentTimeMillis, callback);
            }
        }
    }

    public void onEventWithCost(String eventId, String apiName, Long costTime) {
        // Cost calls always report result "0" with an empty error code.
        reportApiCall(eventId, apiName, "0", "", costTime);
    }

    public void onEventWithResult(String eventId, String apiName, String result) {
        reportApiCall(eventId, apiName, result, "", 0L);
    }

    public void setUserProfile(String tag, String name, String value, ApiCallbacks.Callback callback) {
        Logger.info("HiAnalyticsInstanceManager", "setUserProfile is executed");
        if (findInstance(tag) == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
            return;
        }
        if (!this.analyticsEnabled) {
            Logger.warnCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
            return;
        }
        // Invalid name or value pairs return without completing the callback; the callback is
        // completed only after the store accepts the profile.
        if (!ProfileChecker.isValid(name, value)) {
            return;
        }
        try {
            UserProfileStore.getInstance().setProfile(name, value);
            ApiCallbacks.complete(callback);
        } catch (JSONException e) {
            Logger.warn("HiAnalyticsInstanceManager", "user properties set error");
        }
    }

    /**
     * Builds an all-string bundle: the id is a random UUID with its hyphens removed, api_type and
     * event_cnt are fixed at "0" and "1", and costTime goes through String.valueOf, so a null Long
     * becomes "null".
     */
    public void reportApiCall(String eventId, String apiName, String result, String errorCode, Long costTime) {
        Bundle bundle = new Bundle();
        long currentTimeMillis = System.currentTimeMillis();
        bundle.putString("id", UUID.randomUUID().toString().replace("-", ""));
        bundle.putString("timestamp", String.valueOf(currentTimeMillis));
        bundle.putString("api_type", "0");
        bundle.putString("api_name", apiName);
        bundle.putString("result", result);
        bundle.putString("error_code", errorCode);
        bundle.putString("event_id", eventId);
        bundle.putString("event_cnt", String.valueOf(1));
        bundle.putString("cost_time", String.valueOf(costTime));
        EventReporter.getInstance().recordApiCall(bundle);
    }

    /**
     * Unlike most setters, this is not gated on analyticsEnabled, so the Android ID setting can
     * change while collection is off.
     */
    public void setEnableAndroidId(String tag, boolean enabled) {
        Logger.info("HiAnalyticsInstanceManager", "setEnableAndroidID is execute,tag:" + tag + " isEnable: " + enabled);
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else {
            analyticsInstance.enableAndroidId(enabled);
        }
    }

    public void setAnalyticsEnabled(String tag, boolean enabled, ApiCallbacks.Callback callback) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (this.analyticsEnabled == enabled) {
            Logger.warn("HiAnalyticsInstanceManager", "The collection status is the same. isEnableAnalytics: " + enabled);
        } else {
            // The new state is applied to the field, lifecycle monitor, preferences and global
            // config before any event is sent.
            this.analyticsEnabled = enabled;
            LifecycleMonitor.getInstance().setEnabled(this.analyticsEnabled);
            SharedPrefs.putBoolean(AppInfo.getContext(), "global_v2", "is_analytics_enabled", enabled);
            GlobalContext.getInstance().getConfig().setCollectionEnabled(this.analyticsEnabled);
            // On disable, the stop-collection event is streamed first and the instance data is
            // cleared after it.
            if (!this.analyticsEnabled) {
                EventReporter.getInstance().streamEvent("_openness_config_tag", 0, "$StopAnalyticsCollection", new Bundle(), System.currentTimeMillis());
                analyticsInstance.clearData();
            }
            ApiCallbacks.complete(callback);
        }
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Returns null when the instance is missing. In every other case a map is returned, empty if
     * reading the stored profiles fails with a JSON error.
     */
    public Map<String, String> getUserProfiles(String tag, boolean predefined, ApiCallbacks.Callback callback) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
            return null;
        }
        Map<String, String> profiles = new HashMap<>();
        // Predefined profiles come from the app and device and never complete the callback; a null
        // manufacturer is reported as "UNKNOWN".
        if (predefined) {
            profiles.put("_app_ver", AppInfo.getAppVersion());
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer == null) {
                manufacturer = "UNKNOWN";
            }
            profiles.put("_manufacturer", manufacturer);
            profiles.put("_model", Build.MODEL);
            profiles.put("_sys_language", DeviceInfo.getLanguage(AppInfo.getContext()));
            profiles.put("_os_ver", Build.VERSION.RELEASE);
        } else {
            try {
                JSONObject json = UserProfileStore.getInstance().getProfiles();
                // The callback completes only when stored profiles exist; with none, an empty map
                // is returned and the callback is not completed.
                if (json != null) {
                    profiles = jsonToMap(json);
                    ApiCallbacks.complete(callback);
                }
            } catch (JSONException e) {
                Logger.warn("HiAnalyticsInstanceManager", "getUserProfiles failed because of JSONException");
            }
        }
        return profiles;
    }

    public void setSessionTimeout(long time) {
        SessionSettings.getInstance().setTimeout(time);
    }

    public void reportAppStart(Context context) {
        Intent intent;
        // The intent action is recorded only when the context is an Activity that has an intent.
        if ((context instanceof Activity) && (intent = ((Activity) context).getIntent()) != null) {
            GlobalContext.getInstance().getConfig().setIntentAction(intent.getAction());
        }
        // Lifecycle callbacks register on the application context when it is an Application;
        // otherwise the application kept by ApplicationHolder is used.
        LifecycleMonitor.getInstance().register(context.getApplicationContext() instanceof Application ? (Application) context.getApplicationContext() : ApplicationHolder.getApplication());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void sendEvent(String tag, String eventId, Bundle bundle, final ApiCallbacks.Callback callback) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.warnCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else {
            // In debug mode the event is streamed straight away and the caller's callback is not
            // passed on or completed.
            if (DebugMode.isEnabled(AppInfo.getContext())) {
                Logger.info("HiAnalyticsInstanceManager", "onEvent(): debugMode enabled, use onStreamEvent instead.");
                analyticsInstance.onStreamEvent(0, eventId, bundle, System.currentTimeMillis());
                return;
            }
            analyticsInstance.onEvent(0, eventId, bundle, callback);
        }
    }

    public void setUserId(String tag, String userId, ApiCallbacks.Callback callback) {
        if (findInstance(tag) == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else {
            String checkedId = "";
            if (TextUtils.isEmpty(userId)) {
                Logger.warnCode("HiAnalyticsInstanceManager", "PE-001", " userid is null");
                userId = "";
            }
            // Both an empty id and one over 256 characters store an empty id; for example a
            // 300-character id clears the stored user id, and the callback still completes.
            if (userId.length() > 256) {
                Logger.warnCode("HiAnalyticsInstanceManager", "PE-002", " Length of userId exceeds the limit. Max Length is 256.");
            } else {
                checkedId = userId;
            }
            UserIdStore.getInstance().storeUserId(checkedId);
            ApiCallbacks.complete(callback);
        }
    }

    public void onPageEnd(String pageName, ApiCallbacks.Callback callback) {
        reportPageEnd(pageName, System.currentTimeMillis(), callback);
    }

    public void onAppLaunch(String tag, boolean launched) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
            return;
        }
        // When launched is false nothing is reported.
        if (launched) {
            String lastVersion = AppInfo.getLastAppVersion();
            String currentVersion = AppInfo.getAppVersion();
            // An upgrade is reported only when a previous version is stored and differs from the
            // current one. For example, last "1.0" and current "1.1" sends $UpdateApp, while a
            // first install with no stored version does not.
            if (!TextUtils.isEmpty(lastVersion) && !currentVersion.equals(lastVersion)) {
                Logger.info("HiAnalyticsInstanceManager", "app version changed");
                if (DebugMode.isEnabled(AppInfo.getContext())) {
                    Logger.info("HiAnalyticsInstanceManager", "debugview AppUpgrade");
                    EventReporter.getInstance().streamUpgradeEvent("_openness_config_tag", 0, "$UpdateApp", currentVersion, lastVersion);
                } else {
                    Logger.info("HiAnalyticsInstanceManager", "normal AppUpgrade");
                    EventReporter.getInstance().upgradeEvent("_openness_config_tag", "$UpdateApp", currentVersion, lastVersion);
                }
            }
            // The launch event goes to the caller's tag, while the upgrade event always goes to
            // the openness config tag.
            EventReporter.getInstance().event(tag, "$LaunchApp", new Bundle());
        }
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPushToken(String tag, String pushToken, ApiCallbacks.Callback callback) {
        if (findInstance(tag) == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else if (TextUtils.isEmpty(pushToken)) {
            Logger.warnCode("HiAnalyticsInstanceManager", "PE-001", "pushToken is null");
        } else if (pushToken.length() > 256) {
            Logger.warnCode("HiAnalyticsInstanceManager", "PE-002", "Length of pushToken exceeds the limit. Max Length is 256.");
        } else {
            SharedPrefs.putString(AppInfo.getContext(), "global_v2", "push_token", pushToken);
            GlobalContext.getInstance().getConfig().storePushToken(pushToken);
            ApiCallbacks.complete(callback);
        }
    }

    public String getChannelId() {
        return this.channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void reportReferrer() {
        boolean reported = SharedPrefs.getBoolean(AppInfo.getContext(), "global_v2", "isReferrerReported", false);
        boolean lastQueryFailed = SharedPrefs.getBoolean(AppInfo.getContext(), "global_v2", "isLastReferrerQueryFailed", false);
        // The query runs when the last query did not fail and either debug mode is on or the
        // referrer is not yet reported. A failed query blocks every later run, even in debug mode.
        if ((DebugMode.isEnabled(AppInfo.getContext()) || !reported) && !lastQueryFailed) {
            Logger.info("HiAnalyticsInstanceManager", "start to report referrer");
            TaskExecutor.getInstance().execute(new ReferrerTask(AppInfo.getContext()));
        }
    }

    public void flushEvents(String tag) {
        EventInstance analyticsInstance = findInstance(tag);
        if (analyticsInstance == null) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        } else if (!this.analyticsEnabled) {
            Logger.errorCode("HiAnalyticsInstanceManager", "IE-006", "The Analytics Kit is disabled");
        } else {
            // Flushes the instance's queued events with type 0.
            analyticsInstance.flush(0);
        }
    }

    public AsyncResult<String> getAppInstanceId(String tag) {
        Logger.info("HiAnalyticsInstanceManager", "getAppInstanceId() is executed");
        // The instance check only gates access; the id itself comes from the shared provider, not
        // from the instance.
        if (findInstance(tag) != null) {
            return InstanceIdProvider.getInstance().getAppInstanceId();
        }
        Logger.errorCode("HiAnalyticsInstanceManager", "IE-003", "The Analytics Kit is not initialized.");
        // A missing instance gives null rather than an AsyncResult, so callers must check for
        // null.
        return null;
    }
}
