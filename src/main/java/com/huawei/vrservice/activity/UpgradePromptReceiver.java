/*
 * Finishes its VRUpgradePromptActivity when ACTION_FINISH_VR or ACTION_CHANGE_DFU arrives. A null
 * intent is logged and ignored, and other actions are only logged.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;

class UpgradePromptReceiver extends BroadcastReceiver {
    private VRUpgradePromptActivity activity;

    UpgradePromptReceiver(VRUpgradePromptActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            VRLog.w("VRService_System_VRUpgradePromptActivity", "intent is null");
            return;
        }
        VRLog.i("VRService_System_VRUpgradePromptActivity", "action=" + intent.getAction());
        // Comparing through the constants means a null action simply matches neither and causes no
        // exception.
        if (VRConstant.ACTION_FINISH_VR.equals(intent.getAction())
                || VRConstant.ACTION_CHANGE_DFU.equals(intent.getAction())) {
            this.activity.finish();
        }
    }
}
