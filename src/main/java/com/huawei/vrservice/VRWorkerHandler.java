/*
 * Receives messages on the VR worker looper and dispatches each message type to the matching
 * VRService handler. Because every handler runs on this one thread, a blocking handler such as
 * handleGlassIn delays every message queued after it. Counter-carrying messages are type-checked
 * before unboxing.
 */
package com.huawei.vrservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class VRWorkerHandler extends Handler {

    private static final String TAG = "VRService_System_Main";

    /**
     * This handler keeps the service reference for its whole life. VRService creates exactly one
     * instance in onCreate.
     */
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
            case VRConstant.MSG_USB_CHANGED :
                // A null payload is passed on on purpose, because handleUsbChanged treats it as a
                // restart without an intent.
                if (obj == null || obj instanceof Intent) {
                    service.handleUsbChanged((Intent) obj);
                }
                break;
            case VRConstant.MSG_HELMET_PREPARE :
                service.handleHelmetPrepare();
                break;
            case VRConstant.MSG_SET_BRIGHTNESS :
                service.handleSetBrightness(message);
                break;
            case VRConstant.MSG_HELMET_UP :
                service.handleHelmetUp();
                break;
            case VRConstant.MSG_HELMET_DOWN :
                service.handleHelmetDown();
                break;
            case VRConstant.MSG_EARPHONE_PLUGGED :
                service.handleEarphonePlugged();
                break;
            case VRConstant.MSG_EARPHONE_UNPLUGGED :
                service.handleEarphoneUnplugged();
                break;
            case VRConstant.MSG_HEARTBEAT_CONNECT :
                service.handleHeartbeatConnect();
                break;
            case VRConstant.MSG_HEARTBEAT_DISCONNECT :
                service.handleHeartbeatDisconnect();
                break;
            case VRConstant.MSG_STOP_SERVICE :
                service.handleStopService();
                break;
            case VRConstant.MSG_GLASS_IN :
                service.handleGlassIn();
                break;
            case VRConstant.MSG_GLASS_OUT :
                service.handleGlassOut();
                break;
            case VRConstant.MSG_UPGRADE_IN :
                service.handleUpgradeIn();
                break;
            case VRConstant.MSG_UPGRADE_OUT :
                service.handleUpgradeOut();
                break;
            // Messages 16, 19 and 21 are dropped silently when obj has the wrong type, and 1 when
            // obj is neither an Intent nor null. Case 3 casts without checking.
            case VRConstant.MSG_CHECK_STATIC :
                // The Integer in obj is the retry counter. Each handler re-posts its own message
                // with the next value.
                if (obj instanceof Integer) {
                    service.handleCheckStatic((Integer) obj);
                }
                break;
            case VRConstant.MSG_GLASS_LOWBATTERY :
                service.handleGlassLowBattery();
                break;
            case VRConstant.MSG_GLASS_SHUTDOWN :
                service.handleGlassShutdown();
                break;
            case VRConstant.MSG_CHECK_HID :
                if (obj instanceof Integer) {
                    service.handleCheckHID((Integer) obj);
                }
                break;
            case VRConstant.MSG_HELMET_EXCEPTION :
                service.handleHelmetException();
                break;
            case VRConstant.MSG_CHECK_VCOM :
                if (obj instanceof Integer) {
                    service.sendHelmetInfoToClient((Integer) obj);
                }
                break;
            case VRConstant.MSG_UPDATE_DYNAMIC_LIST_CONFIG :
                service.handleUpdateDynamicListConfig();
                break;
            // The payload goes through untyped. handleHelmetOverHot checks for the shutdown level
            // itself, and handleHeadsetChanged ignores values that are not Integer.
            case VRConstant.MSG_HELMET_OVER_HOT :
                service.handleHelmetOverHot(message.obj);
                break;
            case VRConstant.MSG_HEADSET_CHANGED :
                service.handleHeadsetChanged(message.obj);
                break;
            default :
                VRLog.i(TAG, "handleMessage default in VRService.");
                break;
        }
    }
}
