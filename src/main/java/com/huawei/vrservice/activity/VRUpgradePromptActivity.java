/*
 * Two-half prompt that shows a countdown-style upgrade message. In VR mode, modifyViews sizes the
 * texts and eye images, sets the root up for VR, and fills both halves with a helmet-specific
 * string formatted with UPGRADE_WAIT_TIME. The halves are rotated for Halliday helmets. A local
 * receiver finishes the activity on ACTION_FINISH_VR or ACTION_CHANGE_DFU, and it is unregistered
 * in onDestroy.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRUtils;

public class VRUpgradePromptActivity extends VRBaseActivity {
    private static final String TAG = "VRService_System_VRUpgradePromptActivity";
    /**
     * The only format argument given to either prompt string, so both halves show the number 10.
     */
    private static final int UPGRADE_WAIT_TIME = 10;
    private LocalBroadcastManager mLocalBroadcastManager;
    private final BroadcastReceiver mLocalReceiver;

    public VRUpgradePromptActivity() {
        this.mLocalReceiver = new UpgradePromptReceiver(this);
    }

    private void modifyViews() {
        TextView prompt = (TextView) findViewById(2131361830);
        TextView prompt2 = (TextView) findViewById(2131361834);
        int textSize = (int) getResources().getDimension(2131296302);
        // The single-argument setTextSize takes the number in sp, so a dimension that resolved to
        // 36 pixels is applied as 36 sp.
        prompt.setTextSize(textSize);
        prompt2.setTextSize(textSize);
        // The same width goes to both prompts so the two halves line up; the cast drops any
        // fraction.
        int width = (int) getResources().getDimension(2131296272);
        ViewGroup.LayoutParams lp = prompt.getLayoutParams();
        lp.width = width;
        prompt.setLayoutParams(lp);
        ViewGroup.LayoutParams lp2 = prompt2.getLayoutParams();
        lp2.width = width;
        prompt2.setLayoutParams(lp2);
        int imageHeight = (int) getResources().getDimension(2131296304);
        ImageView promptEye = (ImageView) findViewById(2131361832);
        // lp and lp2 are reused for the images, and only their height is changed.
        lp = promptEye.getLayoutParams();
        lp.height = imageHeight;
        promptEye.setLayoutParams(lp);
        ImageView prompt2Eye = (ImageView) findViewById(2131361836);
        lp2 = prompt2Eye.getLayoutParams();
        lp2.height = imageHeight;
        prompt2Eye.setLayoutParams(lp2);
        // Called only inside modifyViews, so setViewForVR runs here only when RO_VR_MODE is true.
        VRUtils.setViewForVR(findViewById(2131361847));
        // Halliday helmets get their own string and image and return early; every other type gets
        // the default pair.
        if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            prompt.setText(String.format(getString(2131034131), UPGRADE_WAIT_TIME));
            prompt2.setText(String.format(getString(2131034131), UPGRADE_WAIT_TIME));
            promptEye.setImageResource(2130837531);
            prompt2Eye.setImageResource(2130837531);
            return;
        }
        prompt.setText(String.format(getString(2131034129), UPGRADE_WAIT_TIME));
        prompt2.setText(String.format(getString(2131034129), UPGRADE_WAIT_TIME));
        promptEye.setImageResource(2130837522);
        prompt2Eye.setImageResource(2130837522);
    }

    /**
     * Halliday helmets only: the halves are turned 270 and 90 degrees, in opposite directions.
     */
    protected final void rotateHalvesForHelmet() {
        if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            findViewById(2131361848).setRotation(270.0f);
            findViewById(2131361849).setRotation(90.0f);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VRLog.i(TAG, "UpgradePromptActivity onCreate!");
        setContentView(2130903044);
        // Outside VR mode the layout keeps its own sizes and texts, and the halves get no
        // formatted message.
        if (VRConstant.RO_VR_MODE) {
            modifyViews();
        }
        rotateHalvesForHelmet();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VRConstant.ACTION_FINISH_VR);
        // ACTION_CHANGE_DFU also closes this screen, unlike the plain prompt, which listens only
        // for ACTION_FINISH_VR.
        filter.addAction(VRConstant.ACTION_CHANGE_DFU);
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.mLocalBroadcastManager.registerReceiver(this.mLocalReceiver, filter);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering needs the manager that onCreate set.
        VRLog.i(TAG, "UpgradePromptActivity Quit!");
        this.mLocalBroadcastManager.unregisterReceiver(this.mLocalReceiver);
    }
}
