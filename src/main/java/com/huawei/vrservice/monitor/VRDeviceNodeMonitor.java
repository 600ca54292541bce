/*
 * Talks to a VR helmet through native calls on VRHelmetUtils and turns its state into messages on
 * the given Handler. start first reads the helmet's current proximity, headset and battery and
 * pushes settings such as brightness. It then opens the read flag and runs readGlassNodeNativeJNI
 * on a new thread, handing it this monitor. analyzeVcomBuffer checks a raw frame's header, picks
 * the payload by its data-type byte and routes it to one process method, and stop closes the read
 * flag. Heartbeat frames update the shared VRState that VRHeartBeatMonitor polls.
 */
package com.huawei.vrservice.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.huawei.android.media.AudioSystemEx;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.VRState;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRPreferenceUtil;

public class VRDeviceNodeMonitor implements VRMonitor {
    private static final String TAG = "VRService_System_DeviceNodeMonitor";

    private Handler mHandler;

    /**
     * Returned by analyzeVcomBuffer for every frame, so callers see MONITOR_STATE_ON while started
     * and MONITOR_STATE_OFF after stop.
     */
    private int mState = MONITOR_STATE_OFF;

    private boolean mMonitorStarted;

    private Context mContext;

    /**
     * Set by the first heartbeat and never cleared, so the device timestamp is sent once per
     * monitor object, not once per start.
     */
    private boolean mHasGetHeartbeat;

    /**
     * Mask applied to every frame byte to turn Java's signed byte into 0..255 before comparing, so
     * a raw byte of -1 compares as 255.
     */
    private static final int DATA_ADDR_FLAG = 0xff;

    private static final int DATA_TYPE_OVER_HOT = 0x07;

    private static final int DATA_PROTOCOL_VERSION = 0x01;

    private static final int DATA_PROTOCOL_ADDR = 0x42;

    private static final int DATA_PROTOCOL_CONTROL = 0x00;

    private static final int DATA_PROTOCOL_SERVICEID = 0x01;

    private static final int DATA_PROTOCOL_COMMANDID = 0x01;

    private static final int FIELD_VERSION = 0;

    private static final int FIELD_ADDR = 1;

    private static final int FIELD_CONTROL = 2;

    private static final int FIELD_SERVICEID = 4;

    private static final int FIELD_COMMANDID = 5;

    private static final int FIELD_DATATYPE = 8;

    private static final int DATA_SIZE_DATATYPE = 2;

    private static final int DATA_SIZE_DATASIZE = 2;

    /**
     * The header is the eight bytes before the data-type byte, and payload offsets are built from
     * it. For example, 8 + 2 = 10 gives the headset value, and 8 + 2 + 2 = 12 gives the proximity,
     * battery and over-hot values.
     */
    private static final int DATA_SIZE_HEADER = FIELD_DATATYPE;

    private static final int DATA_TYPE_EXCEPTION = 4;

    private static final int DATA_TYPE_PROXIMITY = 2;

    private static final int DATA_TYPE_HEARTBEAT = 3;

    private static final int DATA_TYPE_BATTERY = 5;

    private static final int DATA_TYPE_HEADSET = 6;

    private static final int BATTERY_LOW = 20;

    private static final int BATTERY_SHUTDOWN = 5;

    private static final int MONITOR_STATE_OFF = 0;

    private static final int MONITOR_STATE_ON = 1;

    private static final int INVALID_PROXIMITY = 0;

    private static final int INVALID_TEMPERATURE_CONTROL = 0;

    private static final String USB_VOICE_HEADSET = "usb_voice_headset_plugin";

    private static final String VR_GLASS_HEADSET_ON = "vr_glass_headset=on";

    private static final String RESULT_TRUE = "true";

    /**
     * Native helpers signal failure with a negative result; the init steps compare against
     * BASE_BRIGHT_VALUE, which is zero.
     */
    private static final int BASE_BRIGHT_VALUE = 0;

    private static final int BASE_HEAT_VALUE = 0;

    private static final int BASE_BATTERY_VALUE = 0;

    public VRDeviceNodeMonitor(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    /**
     * Runs before the read thread starts, so the initial proximity, headset and battery readings
     * reach the handler as messages before any frame does. Each step logs its own failure and the
     * rest still run.
     */
    private void initGlassState() {
        VRLog.i(TAG, "Init Glass State");

        openProximity();
        openTemperatureControl();
        initVRBrightness();
        initGlassProximity();
        initGlassHeadset();
        initGlassBattery();
        initHeadsetPlugState();
    }

    private void openProximity() {
        int oProximity = VRHelmetUtils.getInstance().openProximityNativeJNI();
        if (oProximity < BASE_BRIGHT_VALUE) {
            VRLog.e(TAG, "priximity open error:" + oProximity);
        }
    }

    private void openTemperatureControl() {
        int oTemperature = VRHelmetUtils.getInstance().openTemperatureControlNativeJNI();
        VRLog.i(TAG, "temperature control open: " + (oTemperature < BASE_BRIGHT_VALUE ? "error" : "success"));
    }

    private void initGlassHeadset() {
        VRLog.i(TAG, "init headset");
        int headsetValue = VRHelmetUtils.getInstance().getHeadsetNativeJNI();
        // Each initGlass reader skips its process call on a negative reading, so a failed read
        // sends no message rather than a false state.
        if (headsetValue < BASE_BRIGHT_VALUE) {
            VRLog.e(TAG, "get headset state fail!");
            return;
        }
        processHeadset(headsetValue);
    }

    private void initGlassProximity() {
        VRLog.i(TAG, "init proximity");
        int proximityValue = VRHelmetUtils.getInstance().getProximityNativeJNI();
        if (proximityValue < BASE_BRIGHT_VALUE) {
            VRLog.e(TAG, "get glass proximity fail!");
            return;
        }
        processProximity(proximityValue);
    }

    private void initGlassBattery() {
        VRLog.i(TAG, "init battery");
        int batteryValue = VRHelmetUtils.getInstance().getBatteryNativeJNI();
        if (batteryValue < BASE_BRIGHT_VALUE) {
            VRLog.e(TAG, "get glass battery fail!");
            return;
        }
        processBattery(batteryValue);
    }

    @Override
    public void start() {
        if (mMonitorStarted) {
            VRLog.w(TAG, "devicenodemonitor has started, no need to start again");
            return;
        }
        VRLog.i(TAG, "start devicenodemonitor");

        initGlassState();

        // The read flag is opened before the thread starts reading and is closed again in stop.
        VRHelmetUtils.getInstance().openReadFlagNativeJNI();
        mState = MONITOR_STATE_ON;
        // The native read runs on its own thread so start returns at once; the thread logs the
        // call's result when it returns.
        Thread bufferThread = new Thread(() -> {
            VRLog.i(TAG, "VRDeviceNodeMonitor buffer thread in");
            int readGlassResp = VRHelmetUtils.getInstance().readGlassNodeNativeJNI(VRDeviceNodeMonitor.this);
            VRLog.i(TAG, "VRDeviceNodeMonitor buffer thread out: " + readGlassResp);
        });
        bufferThread.start();

        mMonitorStarted = true;
    }

    @Override
    public void stop() {
        if (!mMonitorStarted) {
            VRLog.w(TAG, "devicenodemonitor hasn't started, no need to stop");
            return;
        }
        VRLog.i(TAG, "stop devicenodemonitor");

        VRHelmetUtils instance = VRHelmetUtils.getInstance();
        // stop only closes the read flag and resets state; it does not wait for the read thread.
        VRHelmetUtils.closeReadFlagNativeJNI();
        mMonitorStarted = false;
        mState = MONITOR_STATE_OFF;
    }

    private void processProximity(int param) {
        VRLog.i(TAG, "PROXIMITY value: " + param);
        // A reading of 0 means the helmet is down and HELMET_STATE_NEAR means up; any other value
        // is only logged.
        if (param == INVALID_PROXIMITY) {
            mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HELMET_DOWN));
        } else if (param == VRConstant.HELMET_STATE_NEAR) {
            mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HELMET_UP));
        } else {
            VRLog.w(TAG, "state is invalid in processProximity");
        }
    }

    private void processHeadset(int param) {
        String usbVoiceHeadsetPluginParam = AudioSystemEx.getParameters(USB_VOICE_HEADSET);
        VRLog.i(TAG, "HEADSET value:" + param + " usbVoiceHeadsetPluginParam:" + usbVoiceHeadsetPluginParam);

        // Halliday helmets get every headset value forwarded as MSG_HEADSET_CHANGED, whatever the
        // plug handling below does.
        if (mHandler != null){
            int type = VRHelmetUtils.getInstance().getHelmetType();
            if ( type == VRConstant.HELMET_TYPE_HALLIDAY) {
                mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HEADSET_CHANGED, param));
            }
        }

        // When plugged, the handler is asked to set the audio parameter if it isn't yet true. Once
        // it reads true, Halliday helmets also get vr_glass_headset=on, and other types only log.
        if (param == VRConstant.EARPHONE_PLUGGED) {
            if (!RESULT_TRUE.equals(usbVoiceHeadsetPluginParam) && mHandler != null) {
                VRLog.i(TAG, "need to set usb_voice_headset_plugin to true");
                mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_EARPHONE_PLUGGED));
                return;
            }

            if (RESULT_TRUE.equals(usbVoiceHeadsetPluginParam)) {
                int type = VRHelmetUtils.getInstance().getHelmetType();
                if (type == VRConstant.HELMET_TYPE_HALLIDAY)
                {
                    VRLog.i(TAG, "need to set vr_glass_headset to on");
                    AudioSystemEx.setParameters(VR_GLASS_HEADSET_ON);
                    return;
                }
            }
            VRLog.i(TAG, "Wallax do not need to set vr_glass_headset to on");
        } else if (param == VRConstant.EARPHONE_UNPLUGGED) {
            if (RESULT_TRUE.equals(usbVoiceHeadsetPluginParam) && mHandler != null) {
                VRLog.i(TAG, "need set usb_voice_headset_plugin to false");
                mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_EARPHONE_UNPLUGGED));
                return;
            }
        } else {
            VRLog.w(TAG, "state is invalid in processHeadset");
        }
    }

    private void processBattery(int param) {
        VRLog.i(TAG, "BATTERY value: " + param);
        // Example: 3 sends MSG_GLASS_SHUTDOWN, 12 sends MSG_GLASS_LOWBATTERY, and 20 or more sends
        // nothing and logs a warning.
        if (param < BATTERY_SHUTDOWN) {
            VRLog.i(TAG, "battery is below " + BATTERY_SHUTDOWN + " , notify client and shutdown");
            mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_GLASS_SHUTDOWN));
        } else if (param < BATTERY_LOW) {
            VRLog.i(TAG, "battery is below " + BATTERY_LOW + " , notify client");
            mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_GLASS_LOWBATTERY));
        } else {
            VRLog.w(TAG, "level is invalid in processBattery");
        }
    }

    private void processOverHot(int param) {
        VRLog.i(TAG, "helmet over hot warning, level is " + param);
        // The over-hot level is forwarded unchanged as the message object.
        mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HELMET_OVER_HOT, param));
    }

    private void processException() {
        VRLog.i(TAG, "helmet have exception");
        mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HELMET_EXCEPTION));
    }

    private void processHeartbeat() {
        // The first heartbeat sends the current wall-clock time to the helmet and marks VRState
        // initialized, which releases VRHeartBeatMonitor from its waiting loop.
        if (!mHasGetHeartbeat) {
            setTimeStamp();
            VRState.getInstance().setHeartbeatInit(true);
            mHasGetHeartbeat = true;
        }

        // Uses uptimeMillis, the same clock VRHeartBeatMonitor subtracts from, so the gap it
        // computes is in milliseconds of uptime.
        VRState.getInstance().setHeartbeatTime(SystemClock.uptimeMillis());
        // Only a heartbeat after a recorded disconnect sends MSG_HEARTBEAT_CONNECT, so connect and
        // disconnect messages alternate.
        if (VRState.getInstance().isHeartbeatDisconnect()) {
            VRLog.w(TAG, "HeartBeat Connect");
            VRState.getInstance().setHeartbeatDisconnect(false);
            mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HEARTBEAT_CONNECT));
        }
    }

    private void setTimeStamp() {
        VRLog.i(TAG, "set timestamp");
        VRHelmetUtils.getInstance().setTimeStampNativeJNI(System.currentTimeMillis());
    }

    private void initHeadsetPlugState() {
        int iResult = VRHelmetUtils.getInstance().setHeadsetPlugStateNativeJni();
        VRLog.i(TAG, "init headset plug state, set" + (iResult < 0 ? " fail" : " success"));
    }

    private void initVRBrightness() {
        // Reads the stored brightness, or the default when none is stored, and writes it back only
        // after the device accepts it, so the default is saved on the first successful run.
        int brightness = VRPreferenceUtil.getPrefInt(mContext,
                VRConstant.KEY_HELMET_BRIGHTNESS_RECORD, VRHelmetUtils.VR_BRIGHTNESS_DEFAULT);
        int value = VRHelmetUtils.getInstance().setBrightnessNativeJNI(brightness);
        if (value >= BASE_BRIGHT_VALUE) {
            VRPreferenceUtil.setPrefInt(mContext, VRConstant.KEY_HELMET_BRIGHTNESS_RECORD, brightness);
        }
    }

    private boolean verifyData(int size, byte[] data) {
        // A frame needs at least the eight header bytes in both the reported size and the array.
        // Version, address, control, service id and command id must then match fixed values, while
        // bytes 3, 6 and 7 are not checked.
        if (data == null || size < DATA_SIZE_HEADER || data.length < DATA_SIZE_HEADER) {
            VRLog.w(TAG, "data verify invalid: size is shorter than header!");
            return false;
        }

        if ((data[FIELD_VERSION] & DATA_ADDR_FLAG) != DATA_PROTOCOL_VERSION) {
            VRLog.w(TAG, "data verify invalid: verion is " + data[FIELD_VERSION]);
            return false;
        }

        if ((data[FIELD_ADDR] & DATA_ADDR_FLAG) != DATA_PROTOCOL_ADDR) {
            VRLog.w(TAG, "data verify invalid: address is " + data[FIELD_ADDR]);
            return false;
        }

        if ((data[FIELD_CONTROL] & DATA_ADDR_FLAG) != DATA_PROTOCOL_CONTROL) {
            VRLog.w(TAG, "data verify invalid: control is " + data[FIELD_CONTROL]);
            return false;
        }

        if ((data[FIELD_SERVICEID] & DATA_ADDR_FLAG) != DATA_PROTOCOL_SERVICEID) {
            VRLog.w(TAG, "data verify invalid: serviceid id is " + data[FIELD_SERVICEID]);
            return false;
        }

        if ((data[FIELD_COMMANDID] & DATA_ADDR_FLAG) != DATA_PROTOCOL_COMMANDID) {
            VRLog.w(TAG, "data verify invalid: commandid id is " + data[FIELD_COMMANDID]);
            return false;
        }

        return true;
    }

    private boolean isIndexInBuffer(int size, byte[] data, int index) {
        // Both limits matter: a reported size larger than the array cannot cause an out-of-bounds
        // read, and bytes past size are ignored even if the array holds them.
        if (index < size && index < data.length) {
            return true;
        }
        VRLog.w(TAG, "data verify invalid: size " + size + " is shorter than field " + index);
        return false;
    }

    private int analyzeVcomBuffer(int size, byte[] data) {
        // Invalid frames are dropped without a message; the current mState is still returned.
        if (!verifyData(size, data)) {
            return mState;
        }

        // Example: a valid header with size 8 has no byte 8, so no type is read; size 9 is enough
        // for heartbeat and exception frames.
        if (!isIndexInBuffer(size, data, FIELD_DATATYPE)) {
            return mState;
        }

        int dataType = data[FIELD_DATATYPE] & DATA_ADDR_FLAG;
        switch (dataType) {
            case DATA_TYPE_PROXIMITY:
                VRLog.i(TAG, "buffer type: PROXIMITY");
                // Proximity, battery and over-hot values sit at byte 12, so these frames need a
                // size of at least 13; for example, size 12 is logged and skipped.
                if (isIndexInBuffer(size, data, DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE)) {
                    processProximity(data[DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE] & DATA_ADDR_FLAG);
                }
                break;
            case DATA_TYPE_HEARTBEAT:
                processHeartbeat();
                break;
            case DATA_TYPE_EXCEPTION:
                VRLog.i(TAG, "buffer type: EXCEPTION");
                processException();
                break;
            case DATA_TYPE_BATTERY:
                VRLog.i(TAG,"buffer type: BATTERY");
                if (isIndexInBuffer(size, data, DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE)) {
                    processBattery(data[DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE] & DATA_ADDR_FLAG);
                }
                break;
            case DATA_TYPE_HEADSET:
                VRLog.i(TAG,"buffer type: HEADSET");
                // Headset values sit at byte 10, so a size of 11 is enough.
                if (isIndexInBuffer(size, data, DATA_SIZE_HEADER + DATA_SIZE_DATATYPE)) {
                    processHeadset(data[DATA_SIZE_HEADER + DATA_SIZE_DATATYPE] & DATA_ADDR_FLAG);
                }
                break;
            case DATA_TYPE_OVER_HOT:
                VRLog.i(TAG,"buffer type: OVER_HOT");
                if (isIndexInBuffer(size, data, DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE)) {
                    processOverHot(data[DATA_SIZE_HEADER + DATA_SIZE_DATATYPE + DATA_SIZE_DATASIZE] & DATA_ADDR_FLAG);
                }
                break;
            default:
                VRLog.w(TAG,"buffer type unknown: " + dataType);
                break;
        }

        return mState;
    }
}
