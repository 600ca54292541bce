/*
 * Stand-in for the phone maker's framework class com.huawei.android.os.UserHandleEx.
 * It hands on to AOSP's android.os.UserHandle.
 */
package com.huawei.android.os;

import android.os.UserHandle;

public class UserHandleEx {
    public static final UserHandle ALL = UserHandle.ALL;

    public static final UserHandle OWNER = UserHandle.of(UserHandle.USER_SYSTEM);

    private UserHandleEx() {
    }

    public static int myUserId() {
        return UserHandle.myUserId();
    }

    public static int getIdentifier(UserHandle userHandle) {
        return userHandle.getIdentifier();
    }

    public static int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }
}
