/*
 * Callback that reports each finished API call through reportApiCall, with result "1" on failure
 * or "0" on success, apiName as set on the field, and the milliseconds elapsed since getStartTime.
 */
package com.huawei.hms.analytics;

import lib.analytics.kit.core.common.context.callback.ApiCallbacks;

class ReportApiCallback extends ApiCallbacks.Callback {
    String apiName;

    ReportApiCallback() {
    }

    @Override
    public void onFailure() {
        super.onFailure();
        HiAnalyticsInstanceManager.getInstance().reportApiCall("", this.apiName, "1", "", System.currentTimeMillis() - getStartTime());
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        HiAnalyticsInstanceManager.getInstance().reportApiCall("", this.apiName, "0", "", System.currentTimeMillis() - getStartTime());
    }
}
