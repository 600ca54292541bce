/*
 * Stand-in for the app store update SDK's bean
 * com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo: an update that the store offers.
 */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing here sets these fields, so getters give null or 0, unlike the SDK's filled bean.
     */
    private String name_;

    private String package_;

    private String version_;

    private int versionCode_;

    private String fullDownUrl_;

    private long size_;

    private String sha256_;

    public String getName_() {
        return name_;
    }

    public String getPackage_() {
        return package_;
    }

    public String getVersion_() {
        return version_;
    }

    public int getVersionCode_() {
        return versionCode_;
    }

    public String getFullDownUrl_() {
        return fullDownUrl_;
    }

    public long getSize_() {
        return size_;
    }

    public String getSha256_() {
        return sha256_;
    }
}
