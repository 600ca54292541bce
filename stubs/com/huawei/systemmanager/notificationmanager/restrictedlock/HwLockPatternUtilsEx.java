/*
 * Stand-in for the phone maker's class
 * com.huawei.systemmanager.notificationmanager.restrictedlock.HwLockPatternUtilsEx. It hands on to
 * AOSP's LockPatternUtils.
 */
package com.huawei.systemmanager.notificationmanager.restrictedlock;

import android.content.Context;

import com.android.internal.widget.LockPatternUtils;

public class HwLockPatternUtilsEx {
    private final LockPatternUtils mLockPatternUtils;

    public HwLockPatternUtilsEx(Context context) {
        mLockPatternUtils = new LockPatternUtils(context);
    }

    public boolean isLockScreenDisabled(int userId) {
        return mLockPatternUtils.isLockScreenDisabled(userId);
    }

    public void setLockScreenDisabled(boolean disable, int userId) {
        mLockPatternUtils.setLockScreenDisabled(disable, userId);
    }
}
