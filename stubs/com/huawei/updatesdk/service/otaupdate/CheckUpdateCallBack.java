/*
 * Stand-in for the app store update SDK's callback
 * com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack.
 */
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateInfo(Intent intent);

    void onUpdateStoreError(int responseCode);
}
