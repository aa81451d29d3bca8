package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

/**
 * A stand-in for HMS Core's AppUpdateClient (the AppGallery update check). There is no store: the
 * check answers "no update" (status 3) on the main thread, unless setOfferedUpdate has offered one,
 * which is then answered with status 7 and the info under "updatesdk_update_info".
 * showUpdateDialog shows the offered update in a plain dialog.
 */
public class AppUpdateClient {
    private static volatile ApkUpgradeInfo offered;

    public static void setOfferedUpdate(ApkUpgradeInfo info) {
        offered = info;
    }

    public void checkAppUpdate(Context context, final CheckUpdateCallBack callback) {
        final ApkUpgradeInfo info = offered;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("status", info != null ? 7 : 3);
                if (info != null) {
                    intent.putExtra("updatesdk_update_info", info);
                }
                callback.onUpdateInfo(intent);
            }
        });
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        new AlertDialog.Builder(context)
                .setTitle(info.getName_())
                .setMessage(info.getVersion_())
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
