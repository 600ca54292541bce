/*
 * Sets up the shared window for the VR prompt screens: no title, full screen, screen kept on and
 * turned on, shown over the lock screen, and navigation bar hidden. Null key events and the back
 * key are swallowed.
 */
package com.huawei.vrservice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;

/**
 * Base for the VR prompt screens. Subclasses override rotateHalvesForHelmet() for layout tweaks
 * and inherit the blocked back key.
 */
public abstract class VRBaseActivity extends Activity {
    private static final String TAG = "VRService_System_BaseActivity";

    /**
     * Empty default. The base class never calls it; the subclasses call it from their own onCreate
     * after inflating their layout.
     */
    protected void rotateHalvesForHelmet() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VRLog.i(TAG, "BaseActivity onCreate and ro.vr.mode =" + VRConstant.RO_VR_MODE);
        // requestWindowFeature has to come before any setContentView, which is why subclasses call
        // super.onCreate before they set their layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The standard HIDE_NAVIGATION flag is cleared when the user touches the screen, so the
        // bar can come back.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Returning true marks the event as handled. Both the down and up events of the back key stop
     * here, so Activity's back handling never runs.
     */
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        if (keyevent == null) {
            VRLog.w(TAG, "keyevent is null!");
            return true;
        } else if (keyevent != null && KeyEvent.KEYCODE_BACK == keyevent.getKeyCode()) {
            VRLog.i(TAG, "dispatchKeyEvent KEYCODE_BACK");
            return true;
        }
        return super.dispatchKeyEvent(keyevent);
    }
}
