/*
 * A bound service whose Messenger passes incoming messages to VrParamsInitializeServiceHandler,
 * which calls back into startUpdateThermalConfigProcess. That method runs a
 * ThermalConfigUpdateTask on VRThreadPoolManager, but only when the application context exists and
 * the network is connected.
 */
package com.huawei.vrinstaller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.huawei.vrinstaller.common.util.NetworkUtil;
import com.huawei.vrinstaller.task.thermalconfig.ThermalConfigUpdateTask;
import com.huawei.vrservice.manager.VRThreadPoolManager;

/**
 * Service that starts the thermal config update when asked through its messenger.
 */
public class VrParamsInitializeService extends Service {
    private static final String TAG = "VRInstaller_VrParamsInitializeService";

    private static final int MESSAGE_INITIALIZE_THERMAL_PARAMS = 0;

    /**
     * The handler is built without a Looper argument, so it uses the Looper of the thread that
     * constructs the service.
     */
    private final Messenger mMessenger
            = new Messenger(new VrParamsInitializeServiceHandler(this));

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * This method is package-private so the handler can call it. The update runs on the pool, not
     * on the handler's thread. If a check fails, the method just returns, with no retry.
     */
    final void startUpdateThermalConfigProcess() {
        Log.i(TAG, "enter startUpdateThermalConfigProcess");
        Context context = getApplicationContext();
        if (context == null) {
            Log.w(TAG, "context is null");
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            Log.w(TAG, "network unavailable, skip update process");
            return;
        }
        ThermalConfigUpdateTask thermalConfigUpdateTask = new ThermalConfigUpdateTask(context);
        VRThreadPoolManager.getInstance().addNewThread(thermalConfigUpdateTask);
    }
}
