/*
 * Shows a two-half VR prompt. In VR mode, modifyViews resizes the text and eye images and picks
 * text and image for the helmet type. Then the root view is set up for VR, the halves are rotated
 * for Halliday helmets, and a local receiver for ACTION_FINISH_VR is registered, which finishes
 * the activity when that broadcast arrives.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRUtils;

public class VRPromptActivity extends VRBaseActivity {
    private static final String TAG = "VRService_System_PromptActivity";
    private LocalBroadcastManager mLocalBroadcastManager;
    private final BroadcastReceiver mLocalReceiver;

    public VRPromptActivity() {
        this.mLocalReceiver = new PromptReceiver(this);
    }

    /**
     * Gives both halves the same text size, image height, text and image, so they stay identical.
     */
    private void modifyViews() {
        TextView prompt = (TextView) findViewById(2131361830);
        ImageView promptEye = (ImageView) findViewById(2131361832);
        TextView prompt2 = (TextView) findViewById(2131361834);
        // getDimension returns pixels as a float and the cast truncates it, e.g. 36.7 becomes 36.
        // setTextSize is told that the number is in pixels.
        int textSize = (int) getResources().getDimension(2131296302);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        prompt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Truncated the same way as the text size. Only the height is changed; the image width
        // stays as in the layout.
        int imageHeight = (int) getResources().getDimension(2131296304);
        ViewGroup.LayoutParams lp = promptEye.getLayoutParams();
        lp.height = imageHeight;
        promptEye.setLayoutParams(lp);
        ImageView prompt2Eye = (ImageView) findViewById(2131361836);
        ViewGroup.LayoutParams lp2 = prompt2Eye.getLayoutParams();
        lp2.height = imageHeight;
        prompt2Eye.setLayoutParams(lp2);
        // Halliday helmets get their own string and image and return early. Any other type falls
        // through to the default pair.
        if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            prompt.setText(getString(2131034133));
            prompt2.setText(getString(2131034133));
            promptEye.setImageResource(2130837531);
            prompt2Eye.setImageResource(2130837531);
            return;
        }
        prompt.setText(getString(2131034159));
        prompt2.setText(getString(2131034159));
        promptEye.setImageResource(2130837530);
        prompt2Eye.setImageResource(2130837530);
    }

    /**
     * Rotates the two halves in opposite directions, by 270 and 90 degrees, only for Halliday
     * helmets; other types keep the layout's orientation.
     */
    protected final void rotateHalvesForHelmet() {
        if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            findViewById(2131361829).setRotation(270.0f);
            findViewById(2131361833).setRotation(90.0f);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VRLog.i(TAG, "PromptActivity onCreate!");
        setContentView(2130903042);
        // Outside VR mode the sizes, text and images stay as the inflated layout gives them.
        if (VRConstant.RO_VR_MODE) {
            modifyViews();
        }
        VRUtils.setViewForVR(findViewById(2131361828));
        // Runs after setContentView, because its findViewById calls need the layout inflated.
        rotateHalvesForHelmet();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VRConstant.ACTION_FINISH_VR);
        // Registered locally here and removed in onDestroy, which expects this assignment to have
        // happened.
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.mLocalBroadcastManager.registerReceiver(this.mLocalReceiver, filter);
    }

    protected void onDestroy() {
        super.onDestroy();
        VRLog.i(TAG, "PromptActivity Quit!");
        this.mLocalBroadcastManager.unregisterReceiver(this.mLocalReceiver);
    }
}
