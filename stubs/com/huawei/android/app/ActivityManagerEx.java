/*
 * Stand-in for the phone maker's framework class com.huawei.android.app.ActivityManagerEx.
 * It hands on to AOSP's android.app.ActivityManager.
 */
package com.huawei.android.app;

import android.app.ActivityManager;

public class ActivityManagerEx {
    private ActivityManagerEx() {
    }

    public static int getCurrentUser() {
        return ActivityManager.getCurrentUser();
    }
}
