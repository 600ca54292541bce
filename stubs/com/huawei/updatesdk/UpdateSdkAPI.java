/*
 * Plain stand-in for the app store update SDK com.huawei.updatesdk.UpdateSdkAPI (an app store
 * client): each check answers once, with status 3, "no update".
 */
package com.huawei.updatesdk;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class UpdateSdkAPI {
    private UpdateSdkAPI() {
    }

    public static void checkTargetAppUpdate(Context context, String packageName, CheckUpdateCallBack callBack) {
        callBack.onUpdateInfo(new Intent().putExtra("status", 3));
    }
}
