package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

/**
 * A stand-in for the Huawei update SDK's CheckUpdateCallBack: the answers of an app-store update
 * check.
 */
public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateStoreError(int responseCode);
}
