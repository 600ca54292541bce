/*
 * Turns Messenger messages into calls on the owning VRSysAppRequestService. A what of 1 enters
 * virtual mode, a what of 2 exits it, and any other code is logged and ignored. It runs on the
 * looper of the thread that constructs it, which is the service's constructor.
 */
package com.huawei.vrservice;

import android.os.Handler;
import android.os.Message;

class SysAppRequestHandler extends Handler {
    private VRSysAppRequestService mService;

    SysAppRequestHandler(VRSysAppRequestService service) {
        this.mService = service;
    }

    public void handleMessage(Message msg) {
        VRLog.d("VRService_System_VRSysAppRequestService", "message: what " + msg.what);
        // 1 and 2 match the service's MSG_ENTER_VIRTUAL_MODE and MSG_EXIT_VIRTUAL_MODE constants.
        switch (msg.what) {
            case 1: // enter virtual mode
                this.mService.enterVirtualMode();
                break;
            case 2: // exit virtual mode
                this.mService.exitVirtualMode();
                break;
            default:
                VRLog.w("VRService_System_VRSysAppRequestService", "handleMessage in VRSysAppRequestService default.");
                break;
        }
    }
}
