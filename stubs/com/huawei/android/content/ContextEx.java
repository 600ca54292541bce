/*
 * Stand-in for the phone maker's framework class com.huawei.android.content.ContextEx.
 * It registers on the given Context, through AOSP's Context.registerReceiverAsUser.
 */
package com.huawei.android.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

public class ContextEx {
    private ContextEx() {
    }

    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return context.registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }
}
