/*
 * Stand-in for the phone maker's class
 * com.huawei.systemmanager.notificationmanager.restrictedlock.HwLockPatternUtilsEx. AOSP keeps this
 * flag in the lock settings service, which the Robolectric host does not run, so this plain
 * stand-in keeps the flag per user.
 */
package com.huawei.systemmanager.notificationmanager.restrictedlock;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HwLockPatternUtilsEx {
    private static final Map<Integer, Boolean> LOCK_SCREEN_DISABLED = new ConcurrentHashMap<>();

    public HwLockPatternUtilsEx(Context context) {
    }

    public boolean isLockScreenDisabled(int userId) {
        return LOCK_SCREEN_DISABLED.getOrDefault(userId, false);
    }

    public void setLockScreenDisabled(boolean disable, int userId) {
        LOCK_SCREEN_DISABLED.put(userId, disable);
    }
}
