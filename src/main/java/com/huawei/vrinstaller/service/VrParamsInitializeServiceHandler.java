package com.huawei.vrinstaller.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Handles messages sent to VrParamsInitializeService.
 */
class VrParamsInitializeServiceHandler extends Handler {
    private static final String TAG = "VRInstaller_VrParamsInitializeService";

    private static final int MESSAGE_INITIALIZE_THERMAL_PARAMS = 0;

    private VrParamsInitializeService mService;

    /**
     * Creates the handler for the given service
     *
     * @param service service that runs the thermal config update
     */
    VrParamsInitializeServiceHandler(final VrParamsInitializeService service) {
        mService = service;
    }

    /**
     * Handler for message to start initialize thermal config file
     */
    private void handleInitializeThermalParams() {
        if (mService == null) {
            Log.w(TAG, "handleInitializeThermalParams, mService is null");
            return;
        }
        mService.startUpdateThermalConfigProcess();
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg == null) {
            Log.w(TAG, "VrParamsInitializeServiceHandler handleMessage, message is null");
            return;
        }
        int messageWhat = msg.what;
        Log.i(TAG, "handleMessage, messageWhat = " + messageWhat);
        switch (messageWhat) {
            case MESSAGE_INITIALIZE_THERMAL_PARAMS:
                handleInitializeThermalParams();
                break;
            default:
                Log.w(TAG, "VrParamsInitializeServiceHandler handleMessage, switch default case");
                break;
        }
    }
}
