/*
 * Watches system broadcasts for the VR service and turns them into messages on the given Handler.
 * A helmet USB detach becomes MSG_USB_CHANGED carrying the intent, and a reboot or shutdown seen
 * by the owner user becomes MSG_STOP_SERVICE. Both receivers are built in the constructor but are
 * only registered by start and unregistered by stop, with mMonitorStarted keeping the two calls
 * paired.
 */
package com.huawei.vrservice.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.huawei.android.content.ContextEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRUtils;

public class VRBroadcastMonitor implements VRMonitor {
    private static final String TAG = "VRService_System_BroadcastMonitor";

    private BroadcastReceiver mVRBroadcastReceiver;

    private BroadcastReceiver mVRBroadcastReceiverCurrentUser;

    private Context mContext;

    /**
     * Guards against registering twice or unregistering receivers that were never registered;
     * Context.unregisterReceiver throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mMonitorStarted;

    Handler mHandler;

    public VRBroadcastMonitor(Handler handler, Context context) {
        mContext = context;
        mHandler = handler;

        mVRBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    VRLog.w(TAG, "broadcast intent is null");
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Detach events for any USB device arrive here, so non-helmet devices and
                    // intents without a device extra are dropped before the handler is woken.
                    if (device == null || !VRUtils.isHelmetDevice(device)) {
                        VRLog.w(TAG, "warning, unknown device, ignore.");
                        return;
                    }
                    VRLog.i(TAG, "deviceinfo_detached:" + device.toString());
                    // The whole intent is passed as the message object so the handler can read the
                    // device itself.
                    mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_USB_CHANGED, intent));
                }
            }
        };

        mVRBroadcastReceiverCurrentUser = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    VRLog.w(TAG, "broadcast intent is null");
                    return;
                }
                // The registration for the owner user and the isOwnerUser check must both hold
                // before the service is told to stop.
                if (((Intent.ACTION_REBOOT.equals(intent.getAction())) || (Intent.ACTION_SHUTDOWN
                    .equals(intent.getAction()))) && VRUtils.isOwnerUser()) {
                    mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_STOP_SERVICE));
                }
            }
        };
    }

    @Override
    public void start() {
        if (mMonitorStarted) {
            VRLog.w(TAG, "broadcastmonitor has started, no need to start again");
            return;
        }
        VRLog.i(TAG, "start broadcastmonitor");
        mMonitorStarted = true;

        IntentFilter filterDeviceDetached = new IntentFilter();
        filterDeviceDetached.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered for all users so a helmet unplug is seen whichever user is in the foreground.
        ContextEx.registerReceiverAsUser(mContext, mVRBroadcastReceiver, UserHandleEx.ALL,
                filterDeviceDetached, null, null);

        IntentFilter filterReceiveFactory = new IntentFilter();
        filterReceiveFactory.addAction(Intent.ACTION_REBOOT);
        filterReceiveFactory.addAction(Intent.ACTION_SHUTDOWN);
        ContextEx.registerReceiverAsUser(mContext, mVRBroadcastReceiverCurrentUser,
                UserHandleEx.OWNER, filterReceiveFactory, null, null);
    }

    @Override
    public void stop() {
        if (!mMonitorStarted) {
            VRLog.w(TAG, "broadcastmonitor hasn't started, no need to stop");
            return;
        }
        VRLog.i(TAG, "stop broadcastmonitor");
        mMonitorStarted = false;

        // Both receivers were registered in start, so both are removed together here.
        mContext.unregisterReceiver(mVRBroadcastReceiver);
        mContext.unregisterReceiver(mVRBroadcastReceiverCurrentUser);
    }
}
