/*
 * Finishes its VRPromptActivity when ACTION_FINISH_VR arrives. A null intent is logged and
 * dropped, and other actions are only logged.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;

class PromptReceiver extends BroadcastReceiver {
    private VRPromptActivity activity;

    PromptReceiver(VRPromptActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            VRLog.w("VRService_System_PromptActivity", "intent is null");
            return;
        }
        VRLog.i("VRService_System_PromptActivity", "action=" + intent.getAction());
        // Calling equals on the constant keeps a null action from throwing.
        if (VRConstant.ACTION_FINISH_VR.equals(intent.getAction())) {
            this.activity.finish();
        }
    }
}
