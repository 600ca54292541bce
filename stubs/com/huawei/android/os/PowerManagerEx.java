/*
 * Stand-in for the phone maker's framework class com.huawei.android.os.PowerManagerEx.
 * Screen state and wake-up hand on to AOSP's PowerManager. AOSP has no public call for the
 * temporary brightness overrides, so this stand-in logs the values it is given.
 */
package com.huawei.android.os;

import android.app.ActivityThread;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

public class PowerManagerEx {
    private static final String TAG = "PowerManagerEx";

    private PowerManagerEx() {
    }

    public static boolean isInteractive() {
        return ActivityThread.currentApplication().getSystemService(PowerManager.class).isInteractive();
    }

    public static void setTemporaryScreenBrightnessSetting(int brightness) throws RemoteException {
        Log.i(TAG, "temporary brightness " + brightness);
    }

    public static void setTemporaryScreenAutoBrightnessSetting(int brightness) {
        Log.i(TAG, "temporary auto brightness " + brightness);
    }

    public static void wakeUp(PowerManager powerManager, long time, String reason) {
        powerManager.wakeUp(time, PowerManager.WAKE_REASON_APPLICATION, reason);
    }
}
