/*
 * Holds constants shared across the VR service: broadcast actions, preference keys, USB
 * identifiers and device paths, state values and the what codes for the service's internal
 * Handler. The constructor is private, so the class is never instantiated.
 */
package com.huawei.vrservice;

import com.huawei.android.os.SystemPropertiesEx;

public class VRConstant {
    public static final String ACTION_GLASS = "com.android.vrservice.glass";
    public static final String ACTION_GLASS_UPGRADED = "com.huawei.vrservice.glassupgraded";
    public static final String VRSERVICE_START_IN_ERROR = "SERVICE_IN_ERROR";
    public static final String ACTION_CHANGE_DFU = "com.android.vrservice.glass.changedfu";
    public static final String ACTION_FINISH_VR = "com.android.vrservice.glass.finish";
    /**
     * Preference key read by UsbReceiver; a true value there triggers the frequency unlock and
     * environment recovery before the service starts.
     */
    public static final String KEY_SERVICE_ABNORMAL_QUIT = "service_abnormal_quit";
    public static final String KEY_HELMET_BRIGHTNESS_RECORD = "helmet_brightness_record";

    public static final String HW_VR_DISPLAY_NAME = "HUAWEI VR Display";
    public static final int ID_HELMET_PRODUCT = 0x1092;
    public static final int ID_HID_PRODUCT = 0x107e;
    public static final int ID_DFU_PRODUCT = 0x1093;
    public static final int ID_HELMET_VENDOR = 0x12d1;
    public static final String PATH_AUSTIN_PLUGUSB = "/sys/devices/ff200000.hisi_usb/plugusb";
    public static final String PATH_CHICAGO_PLUGUSB =
            "/sys/class/hisi_usb_class/hisi_usb_dev/interface/plugusb";
    /**
     * These system properties are read once, when the class is initialized, so later changes are
     * not seen by this process. UsbReceiver ignores every broadcast while VR_SWITCH is false,
     * which is also its value when the property is absent.
     */
    public static final boolean VR_SWITCH = SystemPropertiesEx.getBoolean("ro.vr.surport", false);
    public static final boolean RO_VR_MODE = SystemPropertiesEx.getBoolean("ro.vr.mode", false);
    /**
     * Falls back to "0" when the property is unset.
     */
    public static final String PROPERTY_AREA = SystemPropertiesEx.get("ro.config.hw_optb", "0");
    public static final String SERVICE_NAME_LAUNCHER_SERVICE =
            "com.huawei.client.vrservice.VRService";
    public static final int HELMET_STATE_AWAY = 0;
    public static final int HELMET_STATE_NEAR = 1;
    public static final int HELMET_TYPE_HALLIDAY = 1;
    public static final int EARPHONE_UNPLUGGED = 0;
    public static final int EARPHONE_PLUGGED = 1;
    /**
     * setLowPowerModeNative accepts only these two values; any other mode is logged and dropped.
     */
    public static final int GLASS_GO_TO_SLEEP = 0;
    public static final int GLASS_WAKE_UP = 1;
    public static final int STATIC_STATE_INIT = -1;
    public static final int STATIC_STATE_OUT = 0;
    public static final int STATIC_STATE_IN = 1;
    public static final String PKG_NAME_VRINSTALL = "com.huawei.vrservice";
    public static final String  MAINACTIVITY_NAME_VRINSTALL =
            "com.huawei.vrinstaller.activity.ServiceTermActivity";
    public static final String PKG_NAME_VRLAUNCHER = "com.huawei.vrlauncherx";
    public static final int LOCK_SCREEN_TIMEOUT = Integer.MAX_VALUE;
    public static final int HELMET_HOT_WARNING_LEVEL = 1;
    public static final int HELMET_HOT_SHUTDOWN_LEVEL = 2;
    public static final long HELMET_HOT_SHUTDOWN_DELAY_TIME = 30000;

    /**
     * helmet state change msg
     */
    public static final int MSG_UNKNOWN = -1;
    /**
     * Internal Handler what codes. The positive values stay below the 1001-and-up Messenger codes
     * of VRConstant$Connect. Names such as MSG_HELMET_EXCEPTION exist in both classes with
     * different values, so the qualifying class decides which code is used.
     */
    public static final int MSG_USB_CHANGED = 1;
    public static final int MSG_HELMET_PREPARE = 2;
    /**
     * The Binder stub posts this code with the brightness as a boxed Integer in obj.
     */
    public static final int MSG_SET_BRIGHTNESS = 3;
    public static final int MSG_HELMET_UP = 4;
    public static final int MSG_HELMET_DOWN = 5;
    public static final int MSG_EARPHONE_PLUGGED = 7;
    public static final int MSG_EARPHONE_UNPLUGGED = 8;
    public static final int MSG_HEARTBEAT_CONNECT = 9;
    public static final int MSG_HEARTBEAT_DISCONNECT = 10;
    public static final int MSG_STOP_SERVICE = 11;
    public static final int MSG_GLASS_IN = 12;
    public static final int MSG_GLASS_OUT = 13;
    public static final int MSG_UPGRADE_IN = 14;
    public static final int MSG_UPGRADE_OUT = 15;
    public static final int MSG_CHECK_STATIC = 16;
    public static final int MSG_GLASS_LOWBATTERY = 17;
    public static final int MSG_GLASS_SHUTDOWN = 18;
    public static final int MSG_CHECK_HID = 19;
    public static final int MSG_HELMET_EXCEPTION = 20;
    public static final int MSG_CHECK_VCOM = 21;

    public static final int MSG_UPDATE_DYNAMIC_LIST_CONFIG = 23;
    public static final int MSG_HELMET_OVER_HOT = 24;
    public static final int MSG_HEADSET_CHANGED = 25;

    private VRConstant() {
    }
}
