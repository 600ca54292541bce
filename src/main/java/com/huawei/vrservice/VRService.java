/*
 * Runs a VR helmet session as an Android service. It turns USB attach and detach intents into
 * worker messages, waits for the VR display to appear, binds the launcher's client service,
 * prepares the helmet, and tears everything down on exit. onStartCommand posts each intent to a
 * HandlerThread, and VRWorkerHandler calls back into the handle* methods, so those methods run one
 * at a time on that worker thread. Retry loops for HID, vcom and the static check re-post
 * themselves, carrying their counter in Message.obj. onCreate must run first because it builds
 * mWorkerHandler, mServiceConnector and the monitors that every handler uses.
 */
package com.huawei.vrservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;

import com.huawei.android.os.PowerManagerEx;
import com.huawei.android.os.ServiceManagerEx;
import com.huawei.vrinstaller.grs.GrsManager;
import com.huawei.vrinstaller.task.thermalconfig.ThermalUtil;
import com.huawei.vrservice.manager.AndroidAdapterManager;
import com.huawei.vrservice.manager.GlassUpgradeManager;
import com.huawei.vrservice.manager.VRModeManager;
import com.huawei.vrservice.manager.VRThreadPoolManager;
import com.huawei.vrservice.monitor.VRBroadcastMonitor;
import com.huawei.vrservice.monitor.VRDeviceNodeMonitor;
import com.huawei.vrservice.monitor.VRHeartBeatMonitor;
import com.huawei.vrservice.monitor.VRMonitor;
import com.huawei.vrservice.monitor.VrAudioMonitor;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRPreferenceUtil;
import com.huawei.vrservice.utils.VRUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VRService extends Service implements DisplayManager.DisplayListener {
    private static final String TAG = "VRService_System_Main";

    /**
     * The HID loop starts at count 1 from handleHelmetPrepare. handleCheckHID keeps re-posting
     * while count+1 < 5, so counts 1 to 4 are tried 300 ms apart before exit() runs.
     */
    private static final int HID_CHECK_INTERVAL = 300;
    private static final int HID_CHECK_LIMIT = 5;
    /**
     * notifyStaticCheck starts the static check at 1, and postCheckMsg re-posts it every 500 ms
     * until the counter reaches 10.
     */
    private static final int STATIC_CHECK_INTERVAL = 500;
    private static final int STATIC_CHECK_LIMIT = 10;
    private static final int NUM_OF_REASON_START_VR = 1;
    private static final int ONGOING_NOTIFICATION_IDENTIFIER = 1;
    private static final int SET_BRIGHT_INTERVAL = 50;
    /**
     * The dynamic list config update is scheduled 5 s after helmet prepare succeeds.
     */
    private static final int UPDATE_DYNAMIC_LIST_CONFIG_INTERVAL = 5000;
    /**
     * sendHelmetInfoToClient tries counts 1 to 5, 1000 ms apart. When count+1 exceeds 5 it stops
     * retrying.
     */
    private static final int TRY_OPEN_VCOM_MAX_COUNTS = 5;
    private static final int TRY_OPEN_VCOM_WAIT_TIME = 1000;
    private static final int UPGRADE_WAIT_INTERVAL = 10 * 1000;
    private static final int WAIT_FOR_DISPLAY_DELAY = 5 * 1000;
    private static final int MAX_BRIGHTNESS = 255;
    private static final int DEFAULT_BRIGHTNESS = -1;
    private static final String KEY_PHONE_BRIGHTNESS = "phone_brightness";
    private static final String NOTIFICATION_CHANNEL_ID = "vrservice_system_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "VRService System Channel";


    private VRWorkerHandler mWorkerHandler;
    private ServiceConnector mServiceConnector;
    private HandlerThread mWorkerThread;

    private VRMonitor mDeviceNodeMonitor;
    private VRMonitor mBroadcastMonitor;
    private VRMonitor mHeartbeatMonitor;
    private VrAudioMonitor mVrAudioMonitor;

    /**
     * These two flags make the shutdown and low-battery notices go to the client at most once per
     * service instance. The shown code only ever sets them to true, and onDestroy kills the
     * process.
     */
    private boolean mHasNotifyGlassShutdown = false;
    private boolean mHasNotifyGlassLowBattery = false;
    private GlassUpgradeManager mGlassUpgradeManager = GlassUpgradeManager.getInstance();
    /**
     * The latch has a count of one. It is released when the VR display is found, either by
     * checkVrDisplayState or onDisplayAdded, and it is never re-armed. Only the first
     * handleGlassIn can therefore block.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(1);

    private DisplayManager mDisplayManager;

    /**
     * Covers a VR display that already exists before the listener was registered, because
     * onDisplayAdded does not fire for displays that are already present.
     */
    private void checkVrDisplayState() {
        if (mDisplayManager == null) {
            mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        }
        Display[] displays = mDisplayManager.getDisplays();
        for (Display display : displays) {
            VRLog.d(TAG, "run work start displayName: " + display.getName());
            if (VRConstant.HW_VR_DISPLAY_NAME.equals(display.getName()) && mCountDownLatch != null) {
                VRLog.d(TAG, "vr display is ready in checkVrDisplayState!");
                mCountDownLatch.countDown();
            }
        }
    }

    /**
     * If checkUpgrade returns false, an upgrade takes over and nothing else is started. Otherwise
     * it schedules the config refresh, starts the vcom info retry at count 1, starts the
     * device-node and heartbeat monitors, and finally reports prepare-done to the client together
     * with the proximity reading.
     */
    private void doHelmetPrepare() {
        if (!mGlassUpgradeManager.checkUpgrade(this)) {
            VRLog.i(TAG, "Helmet need to upgrade now.");
            return;
        }

        mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_UPDATE_DYNAMIC_LIST_CONFIG), UPDATE_DYNAMIC_LIST_CONFIG_INTERVAL);

        sendHelmetInfoToClient(1);
        mDeviceNodeMonitor.start();
        mHeartbeatMonitor.start();
        // The audio monitor runs only for one helmet type. exit() applies the same test when
        // stopping it.
        if (mVrAudioMonitor != null && VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            mVrAudioMonitor.start();
        }
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_SYSTEM_PREPARE_DONE,
            VRHelmetUtils.getInstance().getProximityNativeJNI());
    }

    /**
     * Outside a VR environment the service only stops itself. Otherwise teardown runs in this
     * order: restore brightness, drop the display listener, clear VR mode, unbind the client,
     * broadcast finish, end the adapter and thread pool, reset state, unlock thermal limits, stop
     * the monitors, then quit the worker thread.
     */
    private void exit() {
        if (!VRModeManager.getInstance().isVREnvironment()) {
            VRLog.w(TAG, "vr exit in no vr environment!");
            stopSelf();
            return;
        }
        recoverBrightnessIfNeed(this);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(this);
        }
        VRModeManager.getInstance().setVRMode(false);

        // Unbinding is conditional because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (mServiceConnector.isClientServiceBindSuccess()) {
            unbindService(mServiceConnector.getServiceConnection());
        }

        // notify glass finish
        Intent intent = new Intent(VRConstant.ACTION_FINISH_VR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        AndroidAdapterManager.getInstance().endAdapter(this);
        VRThreadPoolManager.getInstance().stopThreadPool();

        VRState.getInstance().resetAllState();
        ThermalUtil.unlockFrequency();
        mHeartbeatMonitor.stop();
        mDeviceNodeMonitor.stop();
        mBroadcastMonitor.stop();
        if (mVrAudioMonitor != null && VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY) {
            mVrAudioMonitor.stop();
        }
        // exit() normally runs on the worker thread itself. Quitting its looper lets the current
        // message finish and discards every pending delayed message, including queued HID, vcom or
        // static checks.
        mWorkerThread.quit();
        stopSelf();
    }

    private String getDisplayNameById(int displayId) {
        if (mDisplayManager == null) {
            mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        }
        Display display = mDisplayManager.getDisplay(displayId);
        // A display id that is no longer valid yields an empty name instead of a null.
        return display == null ? "" : display.getName();
    }

    /**
     * Maps the device's product id and the intent action to a worker message. The helmet product
     * gives GLASS_IN or GLASS_OUT, the DFU product gives UPGRADE_IN or UPGRADE_OUT, and anything
     * else gives MSG_UNKNOWN.
     */
    private static int getUsbMessage(UsbDevice usbDevice, String action) {
        int message = VRConstant.MSG_UNKNOWN;
        if (usbDevice.getProductId() == VRConstant.ID_HELMET_PRODUCT) {
            VRLog.i(TAG, "usbchange glass node");
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                VRLog.i(TAG, "usbchange glass in");
                message = VRConstant.MSG_GLASS_IN;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                VRLog.i(TAG, "usbchange glass out");
                message = VRConstant.MSG_GLASS_OUT;
            } else {
                VRLog.w(TAG, "helmet product default msg.");
            }
        } else if (usbDevice.getProductId() == VRConstant.ID_DFU_PRODUCT) {
            VRLog.i(TAG, "usbchange upgrade node");
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                VRLog.i(TAG, "usbchange upgrade in");
                message = VRConstant.MSG_UPGRADE_IN;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                VRLog.i(TAG, "usbchange upgrade out");
                message = VRConstant.MSG_UPGRADE_OUT;
            } else {
                VRLog.w(TAG, "helmet dfu default msg.");
            }
        } else {
            VRLog.w(TAG, "getUsbMessage no process.");
        }
        // The helmet type is refreshed from the product name only on attach, so a detach keeps the
        // type learned earlier.
        if (message == VRConstant.MSG_GLASS_IN || message == VRConstant.MSG_UPGRADE_IN) {
            String productName = usbDevice.getProductName();
            int helmetType = VRHelmetUtils.getHelmetTypeByProductName(productName);
            VRLog.i(TAG, "helmetType = " + helmetType);
            VRHelmetUtils.setHelmetType(helmetType);
        }
        return message;
    }

    /**
     * deal with event of glass hid check.
     */
    final void handleCheckHID(int curCheckTime) {
        VRLog.i(TAG, "handle hid check");
        // As soon as the HID reports connected, the loop ends and preparation proceeds. Example:
        // prepare finds no HID and posts 1; 1 re-posts 2, then 3, then 4; at 4, 5 is not below the
        // limit, so exit() is called.
        if (VRHelmetUtils.getInstance().isVRHelmetConnectJNI()) {
            VRLog.i(TAG, "vr hid is initialed, now do helmet prepare.");
            doHelmetPrepare();
            return;
        }
        int nextCheckTime = curCheckTime + 1;
        if (nextCheckTime < HID_CHECK_LIMIT) {
            VRLog.i(TAG, "continue checking HID, curCheckTime: " + nextCheckTime);
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_HID, nextCheckTime),
                HID_CHECK_INTERVAL);
        } else {
            VRLog.i(TAG, "vr hid is not exist, now will exit");
            exit();
        }
    }

    /**
     * deal with event of static check.
     */
    final void handleCheckStatic(int curCheckTime) {
        VRLog.i(TAG, "handle static check");
        // Ends the session when isHelmetInStatic reports false or the counter has gone past the
        // limit.
        if (!VRHelmetUtils.getInstance().isHelmetInStatic() || curCheckTime > STATIC_CHECK_LIMIT) {
            VRLog.i(TAG, "now will exit");
            exit();
            return;
        }

        // While an upgrade runs and the helmet is not awaited, the check stops without re-posting,
        // so the loop ends here.
        if (mGlassUpgradeManager.isUpgradeState() && !mGlassUpgradeManager.isWaitingHelmet()) {
            VRLog.i(TAG, "upgrade status, ignore.");
            return;
        }

        VRLog.w(TAG, "now in static");
        VRState.getInstance().setStaticState(VRConstant.STATIC_STATE_IN);
        postCheckMsg(curCheckTime);
    }

    /**
     * deal with event of headset plugged.
     */
    final void handleEarphonePlugged() {
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_EARPHONE_CHANGED, true);
    }

    /**
     * deal with event of headset unplugged.
     */
    final void handleEarphoneUnplugged() {
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_EARPHONE_CHANGED, false);
    }

    /**
     * deal with event of glass in.
     */
    final void handleGlassIn() {
        VRLog.i(TAG, "handle glass in");
        // Blocks the worker thread for up to 5000 ms waiting for the VR display. The latch is
        // released on the main thread, which receives the display callbacks, so the wait can end
        // early. Every other worker message queues behind it.
        if (mCountDownLatch.getCount() != 0) {
            try {
                VRLog.e(TAG, "handleGlassIn start wait: "
                    + mCountDownLatch.getCount() + " need to wait vr display!");
                boolean isWaitDisplaySuccess = mCountDownLatch.await(WAIT_FOR_DISPLAY_DELAY, TimeUnit.MILLISECONDS);
                if (isWaitDisplaySuccess) {
                    VRLog.d(TAG, "vr display is ready continue to work!");
                }
            } catch (InterruptedException e) {
                VRLog.e(TAG, "InterruptedException in VRService.");
            }
        }

        // init() runs whether the wait succeeded, timed out or was interrupted.
        init();
    }

    /**
     * deal with event of glass battery low.
     */
    final void handleGlassLowBattery() {
        if (!mHasNotifyGlassLowBattery) {
            mHasNotifyGlassLowBattery = true;
            mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HELMET_LOW_BATTERY,
                null);
        }
    }

    /**
     * deal with event of glass out.
     */
    final void handleGlassOut() {
        VRLog.i(TAG, "handle glass out");

        // Glass removal does not exit directly. It starts the static check loop, which decides
        // whether to exit.
        notifyStaticCheck();
    }

    /**
     * deal with event of glass shutdown.
     */
    final void handleGlassShutdown() {
        if (!mHasNotifyGlassShutdown) {
            mHasNotifyGlassShutdown = true;
            mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HELMET_SHUTDOWN,
                null);
        }
    }

    /**
     * deal with event of audio headset changed.
     *
     * @param obj could be 1 if inserted, 0 if removed.
     */
    final void handleHeadsetChanged(Object obj) {
        if (mVrAudioMonitor == null) {
            VRLog.e(TAG, "mVrAudioMonitor is null in handleHeadsetChanged.");
            return;
        }
        // Payloads that are not Integer, or Integer values matching neither earphone constant,
        // change nothing.
        if (obj instanceof Integer) {
            VRLog.i(TAG, "handleHeadsetChanged state: " + obj);
            if ((Integer) obj == VRConstant.EARPHONE_PLUGGED) {
                mVrAudioMonitor.setHeadsetState(true);
                mVrAudioMonitor.setVrVolumeToPhone(true);
            } else if ((Integer) obj == VRConstant.EARPHONE_UNPLUGGED) {
                mVrAudioMonitor.setHeadsetState(false);
                mVrAudioMonitor.setVrVolumeToPhone(false);
            } else {
                VRLog.d(TAG, "error state in handleHeadsetChanged.");
            }
        }
    }

    /**
     * deal with event of heartbeat connect.
     */
    final void handleHeartbeatConnect() {
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HEARTBEAT_CONNECTED, null);
    }

    /**
     * deal with event of heartbeat disconnect.
     */
    final void handleHeartbeatDisconnect() {
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HEARTBEAT_DISCONNECTED, null);
    }

    /**
     * deal with event of helmet down.
     */
    final void handleHelmetDown() {
        if (!VRModeManager.getInstance().isVREnvironment()) {
            VRLog.w(TAG, "no vr mode");
            return;
        }
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_PROXIMITY_AWAY, null);
    }

    /**
     * deal with event of hid closed.
     */
    final void handleHelmetException() {
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HELMET_EXCEPTION, null);
    }

    /**
     * deal with event of helmet over hot.
     *
     * @param obj control level.
     */
    final void handleHelmetOverHot(Object obj) {
        // The level is always forwarded to the client first. Only the shutdown level also queues
        // MSG_STOP_SERVICE, which ends in exit().
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_HELMET_OVER_HOT, obj);
        // at the highest level, stop the service after a delay
        if (obj instanceof Integer && (Integer) obj == VRConstant.HELMET_HOT_SHUTDOWN_LEVEL) {
            mWorkerHandler.sendEmptyMessageDelayed(VRConstant.MSG_STOP_SERVICE,
                VRConstant.HELMET_HOT_SHUTDOWN_DELAY_TIME);
        }
    }

    /**
     * deal with event of helmet prepare.
     */
    final void handleHelmetPrepare() {
        VRLog.i(TAG, "handleHelmetPrepare");
        // In upgrade state the HID check is skipped and doHelmetPrepare runs directly, where
        // checkUpgrade decides what happens next.
        if (mGlassUpgradeManager.isUpgradeState()
            || VRHelmetUtils.getInstance().isVRHelmetConnectJNI()) {
            doHelmetPrepare();
        } else {
            VRLog.w(TAG, "HID hasn't be initialed!");
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_HID, 1),
                HID_CHECK_INTERVAL);
        }
    }

    /**
     * deal with event of helmet up.
     */
    final void handleHelmetUp() {
        VRLog.i(TAG, "handle Helmet Up");
        if (!VRModeManager.getInstance().isVREnvironment()) {
            VRLog.w(TAG, "no vr mode");
            return;
        }
        mServiceConnector.sendMessageToClient(VRConstant$Connect.MSG_PROXIMITY_NEAR, null);
    }

    /**
     * deal with event of brightness changed.
     */
    final void handleSetBrightness(Message message) {
        // Expects message.obj to be a boxed Integer. The value is stored only when the native call
        // returns a non-negative result, so the preference holds the last brightness the helmet
        // accepted.
        int brightness = (int) message.obj;
        VRLog.i(TAG, "set vr brightness " + brightness);
        if (VRHelmetUtils.getInstance().setBrightnessNativeJNI(brightness) >= 0) {
            VRPreferenceUtil.setPrefInt(this, VRConstant.KEY_HELMET_BRIGHTNESS_RECORD, brightness);
        }
    }

    /**
     * deal with event of VR service exit.
     */
    final void handleStopService() {
        exit();
    }

    /**
     * deal with event of update dynamic list config.
     */
    final void handleUpdateDynamicListConfig() {
        VRLog.i(TAG, "Try to update apk dynamic list config in Settings DB");
        VRUtils.tryToUpdateApkListConfig(this);
    }

    /**
     * deal with event of glass upgrade in.
     */
    final void handleUpgradeIn() {
        VRLog.i(TAG, "handle upgrade in");
        // When the upgrade manager is already waiting for the helmet, the session is already set
        // up and only the upgrade is re-checked. Otherwise init() also runs to bind the client.
        if (mGlassUpgradeManager.isWaitingHelmet()) {
            mGlassUpgradeManager.upgradePrepare();
            mGlassUpgradeManager.checkUpgrade(this);
        } else {
            VRLog.i(TAG, "vrservice not prepared, need to prepare.");
            mGlassUpgradeManager.upgradePrepare();
            init();
        }
    }

    /**
     * deal with event of glass upgrade out.
     */
    final void handleUpgradeOut() {
        VRLog.i(TAG, "handle upgrade out");
        // The upgrade is closed only when the helmet was awaited. Either way the session ends with
        // exit().
        if (mGlassUpgradeManager.isWaitingHelmet()) {
            mGlassUpgradeManager.upgradeClose(this);
        } else {
            VRLog.w(TAG, "Helmet out but upgrade not over!");
        }
        exit();
    }

    /**
     * deal with event of hid disconnect or connect.
     */
    final void handleUsbChanged(Intent intent) {
        VRLog.i(TAG, "handle usb changed");
        // onStartCommand can receive a null intent when the system restarts the service. In that
        // case the client is bound with an error flag instead of handling a USB change.
        if (intent == null) {
            startClientServiceInError();
            return;
        }
        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        String action = intent.getAction();

        if (usbDevice == null || action == null) {
            VRLog.w(TAG, "usbDevice or action invalid");
            return;
        }

        int message = getUsbMessage(usbDevice, action);
        if (message != VRConstant.MSG_UNKNOWN) {
            // remove running static check to prevent affecting by glass static.
            mWorkerHandler.removeMessages(VRConstant.MSG_CHECK_STATIC);
            VRState.getInstance().setStaticState(VRConstant.STATIC_STATE_OUT);

            mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(message));
        }
    }

    /**
     * Puts the service in the foreground with a minimum-importance channel. Notification channels
     * are required for notifications on Android 8.0 and later.
     */
    private void increaseProcessPriority() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (VRUtils.isNull(notificationManager, "NotificationManager")) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN);
        if (notificationManager == null) {
            VRLog.w(TAG, "warning, notificationManager is null.");
        } else {
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).build();
            startForeground(ONGOING_NOTIFICATION_IDENTIFIER, notification);
        }
    }

    /**
     * Sets VR mode and starts the adapter and thread pool before anything else. The client is
     * bound only if the Android environment check passes, using the same shared connection that
     * exit() later unbinds.
     */
    private void init() {
        VRModeManager.getInstance().setVRMode(true);
        AndroidAdapterManager.getInstance().startAdapter(this);

        // start ThreadPool Manager
        VRThreadPoolManager.getInstance().initExecutorService();
        if (AndroidAdapterManager.getInstance().checkAndroidEnvironmentValid(this)) {
            GrsManager.getInstance().init(this);
            VRLog.i(TAG, "start client vr service now.");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(VRConstant.PKG_NAME_VRLAUNCHER, VRConstant.SERVICE_NAME_LAUNCHER_SERVICE));
            bindService(intent, mServiceConnector.getServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }

    private void notifyStaticCheck() {
        // While an upgrade is waiting for the helmet, the first static check is delayed 10 s.
        // During any other upgrade phase no check is made. Otherwise the first check comes after
        // 500 ms. All three paths start counting at 1.
        if (mGlassUpgradeManager.isWaitingHelmet()) {
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_STATIC,
                NUM_OF_REASON_START_VR), UPGRADE_WAIT_INTERVAL);
        } else if (mGlassUpgradeManager.isUpgradeState()) {
            VRLog.w(TAG, "now in glass upgrade , no need to process glass out");
        } else {
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_STATIC,
                NUM_OF_REASON_START_VR), STATIC_CHECK_INTERVAL);
        }
    }

    private void postCheckMsg(int curCheckTime) {
        VRLog.i(TAG, "continue checking, curCheckTime:" + curCheckTime);
        // Example: 1 posts 2 after 500 ms, and so on up to 9, which posts 10. At 10 it only logs,
        // so no further check follows.
        if (curCheckTime == STATIC_CHECK_LIMIT) {
            VRLog.e(TAG, "check finished, glass state is abnormal!");
        } else {
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_STATIC, (curCheckTime + 1)),
                STATIC_CHECK_INTERVAL);
        }
    }

    private void recoverBrightnessIfNeed(Context context) {
        VRLog.e(TAG, "recoverBrightnessIfNeed start!");
        if (context == null) {
            VRLog.e(TAG, "context is null in recoverBrightnessIfNeed!");
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            VRLog.e(TAG, "contentResolver is null in recoverBrightnessIfNeed!");
            return;
        }
        // A missing brightness mode setting is treated as manual.
        int auto = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        int brightness = VRPreferenceUtil.getPrefInt(context, KEY_PHONE_BRIGHTNESS, DEFAULT_BRIGHTNESS);
        int systemBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,
            DEFAULT_BRIGHTNESS);
        // use the larger of the saved and the current brightness
        if (brightness > systemBrightness) {
            systemBrightness = brightness;
        }
        systemBrightness++;
        int currentBrightness = systemBrightness % MAX_BRIGHTNESS;
        try {
            boolean isScreenOn = PowerManagerEx.isInteractive();
            VRLog.e(TAG, "current screen state is : " + isScreenOn + " savedBrightness: " + brightness
                + " currentBrightness: " + currentBrightness);
            // Brightness is touched only while the screen is interactive. In manual mode the
            // temporary value is applied for 50 ms on the calling thread and then cleared back to
            // -1. In auto mode the temporary auto value is set and left in place.
            if (isScreenOn) {
                if (auto == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    PowerManagerEx.setTemporaryScreenBrightnessSetting(currentBrightness);
                    VRLog.i(TAG, "setTemporaryScreenBrightnessSetting " + currentBrightness);
                    Thread.sleep(SET_BRIGHT_INTERVAL);
                    PowerManagerEx.setTemporaryScreenBrightnessSetting(DEFAULT_BRIGHTNESS);
                } else {
                    PowerManagerEx.setTemporaryScreenAutoBrightnessSetting(currentBrightness);
                    VRLog.i(TAG, "auto: value"
                        + Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0));
                }
            }
        } catch (RemoteException | InterruptedException e) {
            VRLog.e(TAG, "Exception in recoverBrightnessIfNeed");
        }
    }

    /**
     * Passing true also removes the ongoing notification posted by increaseProcessPriority.
     */
    private void recoverProcessPriority() {
        stopForeground(true);
    }

    private void savePhoneBrightness(Context context) {
        VRLog.e(TAG, "savePhoneBrightness start!");
        if (context == null) {
            VRLog.e(TAG, "context is null in savePhoneBrightness!");
            return;
        }
        // Called from onCreate, so this stores the phone brightness from before VR starts.
        // recoverBrightnessIfNeed reads it back. A missing setting is stored as -1.
        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
            DEFAULT_BRIGHTNESS);
        VRLog.e(TAG, "savePhoneBrightness brightness: " + brightness);
        VRPreferenceUtil.setPrefInt(context, KEY_PHONE_BRIGHTNESS, brightness);
    }

    /**
     * send helmet info such as version and serial number to client, which
     * displays them in settings.
     */
    final void sendHelmetInfoToClient(int curCheckTimes) {
        VRLog.i(TAG, "open vcom with check times " + curCheckTimes);
        // Reads product, version and serial number over vcom and sends them to the client as a
        // single MSG_HELMET_INFO bundle. If vcom is not open, it re-posts MSG_CHECK_VCOM with the
        // next count.
        if (VRHelmetUtils.getInstance().isVcomOpenedJNI()) {
            String product = VRHelmetUtils.getInstance().getProductByVcomNativeJNI();
            String version = VRHelmetUtils.getInstance().getVersionByVcomNativeJNI();
            String serialNumber = VRHelmetUtils.getInstance().getSNByVcomNativeJNI();
            Bundle helmetInfoBundle = new Bundle();
            helmetInfoBundle.putString(VRConstant$Connect.KEY_HELMET_PRODUCT, product);
            helmetInfoBundle.putString(VRConstant$Connect.KEY_HELMET_VERSION, version);
            helmetInfoBundle.putString(VRConstant$Connect.KEY_HELMET_SN, serialNumber);
            Message message = new Message();
            message.what = VRConstant$Connect.MSG_HELMET_INFO;
            message.setData(helmetInfoBundle);
            mServiceConnector.sendMessageToClient(message);
        } else {
            if (curCheckTimes + 1 > TRY_OPEN_VCOM_MAX_COUNTS) {
                VRLog.w(TAG, TRY_OPEN_VCOM_MAX_COUNTS + " times can not open vcom, stop try.");
            } else {
                mWorkerHandler.sendMessageDelayed(
                    mWorkerHandler.obtainMessage(VRConstant.MSG_CHECK_VCOM, curCheckTimes + 1),
                    TRY_OPEN_VCOM_WAIT_TIME);
            }
        }
    }

    /**
     * Binds the launcher service with a boolean extra marking that this service started from an
     * unusable intent.
     */
    private void startClientServiceInError() {
        VRLog.w(TAG, "error intent start client vr service now.");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean(VRConstant.VRSERVICE_START_IN_ERROR, true);
        intent.putExtras(bundle);
        intent.setComponent(new ComponentName(VRConstant.PKG_NAME_VRLAUNCHER, VRConstant.SERVICE_NAME_LAUNCHER_SERVICE));
        bindService(intent, mServiceConnector.getServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Binding to this service is not supported. Other components reach it through the "vr_system"
     * entry registered in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VRLog.i(TAG, "VR Service Create!");
        increaseProcessPriority();
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers display callbacks on the looper of the thread calling this, the
        // main thread here, which is what lets onDisplayAdded release the latch while
        // handleGlassIn waits on the worker thread.
        mDisplayManager.registerDisplayListener(VRService.this, null);

        // Runs after registration so that a display added in between is caught by one path or the
        // other.
        checkVrDisplayState();

        ServiceManagerEx.addService("vr_system",
            VRInterfaceService.getInstance());

        mWorkerThread = new HandlerThread("VRWorkerThread");
        mWorkerThread.start();
        if (mWorkerThread.getLooper() == null) {
            VRLog.w(TAG, "getlooper is null");
            return;
        }
        mWorkerHandler = new VRWorkerHandler(this, mWorkerThread.getLooper());

        // The connector is a shared singleton. It receives the worker handler and the application
        // context so client replies can be routed back into this service's message queue.
        mServiceConnector = ServiceConnector.getInstance();
        mServiceConnector.setWorkHandler(mWorkerHandler);
        mServiceConnector.setContext(this.getApplicationContext());

        mBroadcastMonitor = new VRBroadcastMonitor(mWorkerHandler, this);
        mDeviceNodeMonitor = new VRDeviceNodeMonitor(mWorkerHandler, this);
        mHeartbeatMonitor = new VRHeartBeatMonitor(mWorkerHandler);
        mVrAudioMonitor = new VrAudioMonitor(getApplicationContext());

        // start monitors
        mBroadcastMonitor.start();

        savePhoneBrightness(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VRLog.i(TAG, "Service onDestroy!");
        recoverProcessPriority();

        // clean up the long running process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // release the wait in handleGlassIn once the VR display has been added
        VRLog.d(TAG, "onDisplayAdded displayId is : " + displayId);
        if (mCountDownLatch != null && mCountDownLatch.getCount() != 0) {
            String displayName = getDisplayNameById(displayId);
            if (VRConstant.HW_VR_DISPLAY_NAME.equals(displayName)) {
                VRLog.d(TAG, "vr display is ready and name is : " + displayName);
                mCountDownLatch.countDown();
            }
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        VRLog.d(TAG, "onDisplayChanged displayId is : " + displayId);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        VRLog.d(TAG, "onDisplayRemoved displayId is : " + displayId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VRLog.i(TAG, "VR Service Start!");
        // All intent handling is moved to the worker thread, including a null intent.
        mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(VRConstant.MSG_USB_CHANGED, intent));
        return super.onStartCommand(intent, flags, startId);
    }
}
