/*
 * Full-screen prompt that shows a layout with a message and stays open until an in-process
 * broadcast closes it. GlassUpgradeReceiver is registered with LocalBroadcastManager in onCreate
 * for ACTION_FINISH_VR and ACTION_GLASS_UPGRADED, calls finish when either arrives, and is
 * unregistered in onDestroy.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRUtils;

public class VRGlassUpgradeActivity extends VRBaseActivity {
    private static final String TAG = "VRService_System_GlassUpgradeActivity";
    private LocalBroadcastManager mLocalBroadcastManager;
    private final BroadcastReceiver mLocalReceiver;

    public VRGlassUpgradeActivity() {
        // Made in the constructor so that onCreate and onDestroy register and unregister the same
        // object.
        this.mLocalReceiver = new GlassUpgradeReceiver(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VRLog.i(TAG, "VRGlassUpgraderActivity onCreate!");
        setContentView(2130903040);
        VRUtils.setViewForVR(findViewById(2131361803));
        ((TextView) findViewById(2131361795)).setText(2131034130);
        IntentFilter filter = new IntentFilter();
        filter.addAction(VRConstant.ACTION_FINISH_VR);
        filter.addAction(VRConstant.ACTION_GLASS_UPGRADED);
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so system-wide
        // intents with these actions are not seen.
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.mLocalBroadcastManager.registerReceiver(this.mLocalReceiver, filter);
    }

    protected void onDestroy() {
        super.onDestroy();
        VRLog.i(TAG, "VRGlassUpgraderActivity Quit!");
        // Depends on onCreate having set mLocalBroadcastManager and registered the receiver.
        this.mLocalBroadcastManager.unregisterReceiver(this.mLocalReceiver);
    }
}
