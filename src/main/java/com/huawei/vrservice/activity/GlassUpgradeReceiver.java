/*
 * Finishes its VRGlassUpgradeActivity when a broadcast with ACTION_FINISH_VR or
 * ACTION_GLASS_UPGRADED arrives. A null intent is logged and ignored, and any other action is only
 * logged.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;

class GlassUpgradeReceiver extends BroadcastReceiver {
    private VRGlassUpgradeActivity activity;

    GlassUpgradeReceiver(VRGlassUpgradeActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            VRLog.w("VRService_System_GlassUpgradeActivity", "intent is null");
            return;
        }
        String action = intent.getAction();
        VRLog.i("VRService_System_GlassUpgradeActivity", "action=" + action);
        // equals is called on the constants, so a null action matches neither and throws nothing.
        if (VRConstant.ACTION_FINISH_VR.equals(action) || VRConstant.ACTION_GLASS_UPGRADED.equals(action)) {
            this.activity.finish();
        }
    }
}
