/*
 * Reuses the parent's layout and its finish-on-broadcast receiver, then changes the message text
 * and hides one RelativeLayout.
 */
package com.huawei.vrservice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VRGlassWarningActivity extends VRGlassUpgradeActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(2131361795)).setText(2131034128);
        ((RelativeLayout) findViewById(2131361805)).setVisibility(View.INVISIBLE);
    }
}
