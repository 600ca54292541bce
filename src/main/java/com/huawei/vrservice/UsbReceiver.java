/*
 * Reacts to USB attach broadcasts by starting VRService when the attached device is recognized as
 * a helmet. It ignores every broadcast on products without VR support, or when it runs for a user
 * other than the owner. Actions other than device attachment are only logged. Before starting the
 * service, it requests environment recovery if a previous session was recorded as having quit
 * abnormally.
 */
package com.huawei.vrservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.huawei.vrinstaller.task.thermalconfig.ThermalUtil;
import com.huawei.vrservice.manager.AndroidAdapterManager;
import com.huawei.vrservice.utils.VRPreferenceUtil;
import com.huawei.vrservice.utils.VRUtils;

public class UsbReceiver extends BroadcastReceiver {
    private static final String TAG = "VRService_System_USBReceiver";

    private void recoverAbnormalEnv(Context context) {
        // The flag defaults to false, so a missing preference skips recovery.
        boolean abnormalQuit = VRPreferenceUtil.getPrefBoolean(context,
                VRConstant.KEY_SERVICE_ABNORMAL_QUIT, false);
        if (abnormalQuit) {
            VRLog.v(TAG, "last vr qustartIntent abnormal, recover");
            // Frequency is unlocked first, then the adapter is asked to restore the VR
            // environment.
            ThermalUtil.unlockFrequency();
            AndroidAdapterManager.getInstance().tryToRecoverVREnvironment(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // check current product supports VR
        if (!VRConstant.VR_SWITCH) {
            VRLog.w(TAG, "VR is not support in the current");
            return;
        }
        // given vrservice runs only on the owner user
        if (!VRUtils.isCurrentUserService()) {
            VRLog.w(TAG, "process is not belong to owner user");
            return;
        } else {
            VRLog.i(TAG, "receive usb changed broadcast");
        }
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        VRLog.i(TAG, "action is:" + action);
        // A null context skips this branch, so no service is started.
        if (context != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice deviceAttached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (deviceAttached == null) {
                VRLog.w(TAG, "usbdevice is null");
                return;
            }
            if (VRUtils.isHelmetDevice(deviceAttached)) {
                VRLog.i(TAG, "deviceinfo_attached:" + deviceAttached.toString());
                recoverAbnormalEnv(context);
                // start service to deal usb change.
                Intent startIntent = new Intent(context, VRService.class);
                // The service receives the same action, and the attached device in its extras
                // under UsbManager.EXTRA_DEVICE.
                startIntent.setAction(action);
                Bundle data = new Bundle();
                data.putParcelable(UsbManager.EXTRA_DEVICE, deviceAttached);
                startIntent.putExtras(data);
                context.startService(startIntent);
            }
        }
    }
}
