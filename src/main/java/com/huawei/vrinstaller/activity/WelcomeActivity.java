/*
 * Shows a welcome page that has a finish button and an action-bar up button. onCreate sets the
 * layout and title, wires the button, then initData reads a boolean extra into mNeedStartVrHandle.
 * The finish handler closes the activity and, when that flag is set, launches a fixed component
 * through CommonUtil.startActivity. The up button only finishes.
 */
package com.huawei.vrinstaller.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.util.CommonUtil;

public class WelcomeActivity extends Activity {
    private static final String TAG = "VRInstaller_WelcomeActivity";
    /**
     * Stays false when the activity is started without an intent or without extras.
     */
    private boolean mNeedStartVrHandle = false;

    final void handleFinishButtonClick() {
        // finish only marks the activity as finishing, so this context can still be used to start
        // the next activity afterwards.
        finish();
        if (this.mNeedStartVrHandle) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(ApkConstants.PKG_NAME_VRHANDLE, ApkConstants.ACTIVITY_NAME_VRHANDLE));
            CommonUtil.startActivity(this, intent);
        }
    }

    private void init() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((Button) findViewById(2131361854)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WelcomeActivity.this.handleFinishButtonClick();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            Log.w(TAG, "initData, intent is null");
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.w(TAG, "initData, bundle is null");
        } else {
            // getBoolean returns false when the key is absent, so a missing extra means no launch.
            this.mNeedStartVrHandle = bundle.getBoolean(ApkConstants.FLAG_NEED_START_VRHANDLE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "enter onCreate");
        super.onCreate(savedInstanceState);
        setContentView(2130903046);
        setTitle(2131034117);
        init();
        initData();
    }

    protected void onDestroy() {
        Log.i(TAG, "enter onDestroy");
        super.onDestroy();
    }

    /**
     * The home id finishes the activity, and every non-null item still goes to super, whose result
     * is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(TAG, "user click back key in actionbar to exit");
                finish();
                break;
            default:
                Log.w(TAG, "onOptionsItemSelected, switch default case");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        Log.i(TAG, "enter onPause");
        super.onPause();
    }

    protected void onResume() {
        Log.i(TAG, "enter onResume");
        super.onResume();
    }
}
