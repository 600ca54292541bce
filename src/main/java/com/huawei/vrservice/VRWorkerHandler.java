package com.huawei.vrservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class VRWorkerHandler extends Handler {

    private static final String TAG = "VRService_System_Main";

    private VRService service;

    VRWorkerHandler(VRService service, Looper workerLooper) {
        super(workerLooper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {

        if (message == null) {
            VRLog.w(TAG, "message is null!");
            return;
        }

        Object obj = message.obj;
        switch (message.what) {
            case 1 :
                if (obj == null || obj instanceof Intent) {
                    service.handleUsbChanged((Intent) obj);
                }
                break;
            case 2 :
                service.handleHelmetPrepare();
                break;
            case 3 :
                service.handleSetBrightness(message);
                break;
            case 4 :
                service.handleHelmetUp();
                break;
            case 5 :
                service.handleHelmetDown();
                break;
            case 7 :
                service.handleEarphonePlugged();
                break;
            case 8 :
                service.handleEarphoneUnplugged();
                break;
            case 9 :
                service.handleHeartbeatConnect();
                break;
            case 10 :
                service.handleHeartbeatDisconnect();
                break;
            case 11 :
                service.handleStopService();
                break;
            case 12 :
                service.handleGlassIn();
                break;
            case 13 :
                service.handleGlassOut();
                break;
            case 14 :
                service.handleUpgradeIn();
                break;
            case 15 :
                service.handleUpgradeOut();
                break;
            // Messages 16, 19 and 21 are dropped silently when obj has the wrong type, and 1 when
            // obj is neither an Intent nor null. Case 3 casts without checking.
            case 16 :
                if (obj instanceof Integer) {
                    service.handleCheckStatic((Integer) obj);
                }
                break;
            case 17 :
                service.handleGlassLowBattery();
                break;
            case 18 :
                service.handleGlassShutdown();
                break;
            case 19 :
                if (obj instanceof Integer) {
                    service.handleCheckHID((Integer) obj);
                }
                break;
            case 20 :
                service.handleHelmetException();
                break;
            case 21 :
                if (obj instanceof Integer) {
                    service.sendHelmetInfoToClient((Integer) obj);
                }
                break;
            case 23 :
                service.handleUpdateDynamicListConfig();
                break;
            case 24 :
                service.handleHelmetOverHot(message.obj);
                break;
            case 25 :
                service.handleHeadsetChanged(message.obj);
                break;
            // Codes 6 and 22 have no case and, like any unknown code, are only logged.
            default :
                VRLog.i(TAG, "handleMessage default in VRService.");
                break;
        }
    }
}
