/*
 * Bound service that lets other apps switch virtual mode by sending Messenger messages. Each bind
 * returns the binder of one Messenger, whose handler calls enterVirtualMode or exitVirtualMode.
 * Each of these first sets the flag in VRModeManager and then calls AndroidAdapterManager with
 * this service.
 */
package com.huawei.vrservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.huawei.vrservice.manager.AndroidAdapterManager;
import com.huawei.vrservice.manager.VRModeManager;

public class VRSysAppRequestService extends Service {
    private static final int MSG_ENTER_VIRTUAL_MODE = 1;
    private static final int MSG_EXIT_VIRTUAL_MODE = 2;
    private static final String TAG = "VRService_System_VRSysAppRequestService";
    /**
     * Built once in the constructor, so every client binds to the same binder and handler.
     */
    private final Messenger mMessenger;

    public VRSysAppRequestService() {
        this.mMessenger = new Messenger(new SysAppRequestHandler(this));
    }

    public IBinder onBind(Intent intent) {
        return this.mMessenger.getBinder();
    }

    /**
     * Sets the VRModeManager flag before the adapter call; exitVirtualMode follows the same order
     * when clearing it.
     */
    final void enterVirtualMode() {
        VRLog.d(TAG, "enterVirtualMode");
        VRModeManager.getInstance().setVirtualMode(true);
        AndroidAdapterManager.getInstance().enterVirtualMode(this);
    }

    final void exitVirtualMode() {
        VRLog.d(TAG, "exitVirtualMode");
        VRModeManager.getInstance().setVirtualMode(false);
        AndroidAdapterManager.getInstance().exitVirtualMode(this);
    }
}
