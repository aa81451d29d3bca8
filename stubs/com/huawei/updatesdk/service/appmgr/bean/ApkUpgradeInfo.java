package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

/**
 * A stand-in for the Huawei update SDK's ApkUpgradeInfo: the app name and version of an update
 * the store offers.
 */
public class ApkUpgradeInfo implements Serializable {
    private final String name_;
    private final String version_;

    public ApkUpgradeInfo(String name, String version) {
        this.name_ = name;
        this.version_ = version;
    }

    public String getName_() {
        return name_;
    }

    public String getVersion_() {
        return version_;
    }
}
