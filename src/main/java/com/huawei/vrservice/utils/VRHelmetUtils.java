/*
 * Exposes a native helmet-control library through static Java methods and reads a USB state node
 * from the file system. getInstance loads the shared library once, before it creates the
 * singleton, and the native methods can run only after that load. Each public wrapper forwards to
 * a private native method; some first check their arguments and return -1 without calling native
 * code when a check fails. The helmet type is kept in a single static field that callers set and
 * read, and deleteHelmetDfuFile uses VRUtils to build the upgrade-file path and delete it.
 */
package com.huawei.vrservice.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.monitor.VRDeviceNodeMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * VRHelmetUtils
 *
 */
public class VRHelmetUtils {
    private static final String TAG = "VRService_System_VRHelmetUtils";
    /**
     * Volatile, so that with double-checked locking a thread that sees a non-null instance also
     * sees it fully constructed.
     */
    private static volatile VRHelmetUtils sInstance = null;
    /**
     * Returned by the wrappers when they reject input, and the initial value of sHelmetType, so
     * getHelmetType returns -1 until setHelmetType is called.
     */
    private static final int ERROR = -1;
    /**
     * Caps the single read in isHelmetInStatic at 1024 bytes; content beyond that is never read.
     */
    private static final int BUFFER_INIT_SIZE = 1024;
    private static final String ENCODE_UTF8 = "UTF-8";
    private static final String USB_NODE_ERROR = "usb node not found!";
    /**
     * Brightness bounds are inclusive: 0 through 9 reach native code, and 10 returns -1.
     */
    private static final int VR_BRIGHTNESS_MIN = 0;
    private static final int VR_BRIGHTNESS_MAX = 9;
    /**
     * Volume bounds are inclusive: 0 through 15 are accepted, and 16 or -1 are rejected.
     */
    private static final int VR_VOLUME_MIN = 0;
    private static final int VR_VOLUME_MAX = 15;
    /**
     * The library load is attempted up to four times in a row, with no delay between attempts.
     */
    private static final int TRY_SO_LOAD_TIMES = 4;
    /**
     * These are the only two modes that setLowPowerModeNativeJNI passes on; any other value
     * returns -1.
     */
    private static final int GLASS_GO_TO_SLEEP = 0;
    private static final int GLASS_WAKE_UP = 1;
    public static final int VR_BRIGHTNESS_DEFAULT = 5;
    private static int sHelmetType = ERROR;
    /**
     * System.load needs an absolute file path rather than a library name, so the library must sit
     * at exactly this location.
     */
    private static final String LIB_NAME = "/hw_product/region_comm/china/app/VRServiceX/lib/arm64/libvrservice.so";

    private VRHelmetUtils() {
    }

    /**
     * getInstance
     * @return helmetuitls
     */
    public static VRHelmetUtils getInstance() {
        // The check outside the lock avoids synchronizing on every call once the instance exists.
        if (sInstance == null) {
            synchronized (VRHelmetUtils.class) {
                // The check is repeated inside the lock, so two threads that both passed the outer
                // check do not both load the library and create an instance.
                if (sInstance == null) {
                    // Loading happens only on the call that creates the instance, before it is
                    // published. Later calls skip it, even if every attempt failed, and nothing
                    // reports the failure to the caller.
                    for (int i = 0; i < TRY_SO_LOAD_TIMES; i++) {
                        try {
                            // The loop stops on the first successful load; each failure is only
                            // logged before the next attempt.
                            System.load(LIB_NAME);
                            break;
                        } catch (UnsatisfiedLinkError e) {
                            VRLog.e(TAG, "load library error!");
                        }
                    }
                    sInstance = new VRHelmetUtils();
                }
            }
        }
        return sInstance;
    }

    private static native boolean isVRHelmetConnect();

    /**
     * Forwards directly with no check; like the other plain wrappers, it throws
     * UnsatisfiedLinkError if the library has not been loaded, for example through getInstance.
     */
    public static boolean isVRHelmetConnectJNI() {
        return isVRHelmetConnect();
    }

    private static native int compareHelmetVersion(String minionVersion, short pid,
        short vid);

    /**
     * compareHelmetVersionJNI
     * @param minionVersion String
     * @param pid short
     * @param vid short
     * @return int
     */
    public static int compareHelmetVersionJNI(String minionVersion, short pid, short vid) {
        int res;
        // A null or empty version, or a negative id, returns -1 without a native call; because the
        // ids are shorts, any value above 32767 arrives negative and is rejected.
        if (TextUtils.isEmpty(minionVersion) || pid < 0 || vid < 0) {
            VRLog.e(TAG, "error parameters in compareHelmetVersionJNI, version "
                + minionVersion + ", pid " + pid + ", vid " + vid);
            res = ERROR;
        } else {
            res = compareHelmetVersion(minionVersion, pid, vid);
        }

        return res;
    }

    private static native boolean isVcomOpened();

    public static boolean isVcomOpenedJNI() {
        return isVcomOpened();
    }

    private static native String getVersionByVcomNative();

    public static String getVersionByVcomNativeJNI() {
        return getVersionByVcomNative();
    }

    private static native String getSNByVcomNative();

    public static String getSNByVcomNativeJNI() {
        return getSNByVcomNative();
    }

    private static native String getProductByVcomNative();

    public static String getProductByVcomNativeJNI() {
        return getProductByVcomNative();
    }

    private static native int getHeadsetNative();

    public static int getHeadsetNativeJNI() {
        return getHeadsetNative();
    }

    private static native int getProximityNative();

    public static int getProximityNativeJNI() {
        return getProximityNative();
    }

    private static native int getBatteryNative();

    public static int getBatteryNativeJNI() {
        return getBatteryNative();
    }

    private static native int getGlassVerionNative();

    public static int getGlassVerionNativeJNI() {
        return getGlassVerionNative();
    }

    private static native int getGlassIDNative();

    public static int getGlassIDNativeJNI() {
        return getGlassIDNative();
    }

    private static native int getBrightnessNative();

    public static int getBrightnessNativeJNI() {
        return getBrightnessNative();
    }

    private static native int setBrightnessNative(int value);

    /**
     * setBrightnessNativeJNI
     * @param value int
     * @return int
     */
    public static int setBrightnessNativeJNI(int value) {
        int res;
        // Rejects values outside 0..9, so for example 12 logs an error and returns -1 while the
        // device is left unchanged.
        if (value < VR_BRIGHTNESS_MIN || value > VR_BRIGHTNESS_MAX) {
            VRLog.e(TAG, "error, invalid value " + value);
            res = ERROR;
        } else {
            res = setBrightnessNative(value);
        }

        return res;
    }

    /**
     * setTimeStampNative
     * @param gmtTime long
     * @return int
     */
    private static native int setTimeStampNative(long gmtTime);

    /**
     * setTimeStampNativeJNI
     * @param gmtTime long
     * @return int
     */
    public static int setTimeStampNativeJNI(long gmtTime) {
        int res;
        // Zero is accepted; only negative times are rejected.
        if (gmtTime < 0) {
            VRLog.e(TAG, "error, invalid time " + gmtTime);
            res = ERROR;
        } else {
            res = setTimeStampNative(gmtTime);
        }

        return res;
    }

    /**
     * setPhoneVIDNativeJNI
     * @return int
     */
    public static int setPhoneVIDNativeJNI() {
        return setPhoneVIDNative();
    }

    /**
     * setPhoneVIDNative
     * @return int
     */
    private static native int setPhoneVIDNative();

    /**
     * setHeadsetPlugStateNativeJni
     * @return int
     */
    public static int setHeadsetPlugStateNativeJni() {
        return setHeadsetPlugStateNative();
    }

    private static native int setHeadsetPlugStateNative();

    private static native int setVolumeForVrNative(int value);

    /**
     * setVolumeForVrNativeJni
     * @param value int
     * @return int
     */
    public static int setVolumeForVrNativeJni(int value) {
        int res;
        if (value < VR_VOLUME_MIN || value > VR_VOLUME_MAX) {
            VRLog.e(TAG, "error, invalid value " + value);
            res = ERROR;
        } else {
            res = setVolumeForVrNative(value);
        }
        return res;
    }

    /**
     * setVrScreenOff
     * @return String
     */
    public static native String setVrScreenOff();

    /**
     * setVrScreenOn
     * @return String
     */
    public static native String setVrScreenOn();

    private static native int readGlassNodeNative(VRDeviceNodeMonitor monitor);

    /**
     * readGlassNodeNativeJNI
     * @param monitor VRDeviceNodeMonitor
     * @return int
     */
    public static int readGlassNodeNativeJNI(VRDeviceNodeMonitor monitor) {
        int res;
        // A null monitor returns -1 before native code could receive it.
        if (monitor == null) {
            VRLog.e(TAG, "error in readGlassNodeNativeJNI, monitor is null.");
            res = ERROR;
        } else {
            res = readGlassNodeNative(monitor);
        }
        return res;
    }

    private static native int writeUpgradeFileNative(byte[] data);

    /**
     * writeUpgradeFileNativeJNI
     * @param data byte[]
     * @return int
     */
    public static int writeUpgradeFileNativeJNI(byte[] data) {
        int res;
        // Only null is rejected; an empty array is still passed to native code.
        if (data == null) {
            VRLog.e(TAG, "error in writeUpgradeFileNativeJNI, data is null.");
            res = ERROR;
        } else {
            res = writeUpgradeFileNative(data);
        }
        return res;
    }

    private static native int setLowPowerModeNative(int mode);

    /**
     * setLowPowerModeNativeJNI
     * @param mode int
     * @return int
     */
    public static int setLowPowerModeNativeJNI(int mode) {
        int res;
        // Accepts only 0 or 1, so for example 2 returns -1.
        if ((mode == GLASS_GO_TO_SLEEP) || (mode == GLASS_WAKE_UP)) {
            res = setLowPowerModeNative(mode);
        } else {
            VRLog.e(TAG, "error, invalid level " + mode + " in setLowPowerModeNativeJNI");
            res = ERROR;
        }

        return res;
    }

    /**
     * setHelmetType
     * @param type int
     */
    public static void setHelmetType(int type) {
        // Any value is stored without checking, and it replaces what every later getHelmetType
        // call returns.
        sHelmetType = type;
    }

    /**
     * getHelmetType
     * @return int
     */
    public static int getHelmetType() {
        return sHelmetType;
    }

    /**
     * getHelmetTypeByProductName
     * @param product String
     * @return int
     */
    public static int getHelmetTypeByProductName(String product) {
        // Null or unmatched names keep the unknown type; equals is called on the constants, so a
        // null product needs no guard.
        int helmetType = HelmetConstants.HELMET_TYPE_UNKNOWN;
        // The normal-mode and DFU-mode product names map to the same helmet type.
        if (HelmetConstants.HELMET_WALLEX_NORMAL_MODE_PRODUCT_NAME.equals(product)
            || HelmetConstants.HELMET_WALLEX_DFU_MODE_PRODUCT_NAME.equals(product)) {
            helmetType = HelmetConstants.HELMET_TYPE_WALLEX;
        } else if (HelmetConstants.HELMET_HALLIDAY_NORMAL_MODE_PRODUCT_NAME.equals(product)
            || HelmetConstants.HELMET_HALLIDAY_DFU_MODE_PRODUCT_NAME.equals(product)) {
            helmetType = HelmetConstants.HELMET_TYPE_HALLIDAY;
        }

        return helmetType;
    }

    /**
     * getErrorCodeByVcomNativeJNI
     * @return String
     */
    public static String getErrorCodeByVcomNativeJNI() {
        return getErrorCodeByVcomNative();
    }

    private static native String getErrorCodeByVcomNative();

    /**
     * notifyUpgradeGlassNativeJNI
     * @return int
     */
    public static int notifyUpgradeGlassNativeJNI() {
        return notifyUpgradeGlassNative();
    }

    private static native int notifyUpgradeGlassNative();

    /**
     * getPlugUsb
     * @return FileInputStream
     */
    private static FileInputStream getPlugUsb() {
        FileInputStream fis;
        try {
            VRLog.v(TAG, "try chicago path");
            // The first node path is tried; if it cannot be opened, the second is tried.
            fis = new FileInputStream(new File(VRConstant.PATH_CHICAGO_PLUGUSB));
        } catch (FileNotFoundException e) {
            VRLog.v(TAG, "try austin path");
            try {
                fis = new FileInputStream(new File(VRConstant.PATH_AUSTIN_PLUGUSB));
            } catch (FileNotFoundException ex) {
                // A runtime exception is thrown when neither node opens; the caller owns any
                // stream that is returned and must close it.
                throw new VRException(USB_NODE_ERROR);
            }
        }

        return fis;
    }

    /**
     * isHelmetInStatic
     * @return boolean
     */
    public static boolean isHelmetInStatic() {
        FileInputStream fis;
        try {
            // If neither node can be opened, the helmet is reported as not static.
            fis = getPlugUsb();
        } catch (VRException ex) {
            VRLog.e(TAG, "checkIsStatic: fileopen exception.");
            return false;
        }

        boolean isStatic = false;
        try {
            byte[] pem = new byte[BUFFER_INIT_SIZE];
            // One read only: length is the number of bytes read, or -1 at end of file.
            int length = fis.read(pem);
            // The whole 1024-byte buffer is decoded, including unused zero bytes after the data.
            String plugUsb = new String(pem, ENCODE_UTF8);
            // Keeps the first length minus one characters, which drops the last byte read and the
            // unused tail; for example "USB_STATE_HOST\n" read as 15 bytes becomes
            // "USB_STATE_HOST". An empty node gives length -1, so substring throws, the exception
            // is caught below and the result is false.
            String value = plugUsb.substring(0, length - 1);
            VRLog.i(TAG, "static value: " + value);
            // A substring match, so any value that contains the marker counts as static.
            if (value.contains("USB_STATE_HOST")) {
                isStatic = true;
            }
        } catch (IOException | StringIndexOutOfBoundsException ex) {
            VRLog.e(TAG, "checkIsStatic: read exception");
        } finally {
            try {
                // Runs on every path after a successful open, including after a read error.
                fis.close();
            } catch (IOException exception) {
                VRLog.e(TAG, "error in checkIsStatic");
            }
        }

        return isStatic;
    }

    private static native void openReadFlagNative();

    public static void openReadFlagNativeJNI() {
        openReadFlagNative();
    }

    private static native void closeReadFlagNative();

    public static void closeReadFlagNativeJNI() {
        closeReadFlagNative();
    }

    private static native boolean clearHelmetErrorLog();

    public static boolean clearHelmetErrorLogJNI() {
        return clearHelmetErrorLog();
    }

    private static native boolean copyHelmetLkmsgToPhoneNative();

    public static boolean copyHelmetLkmsgToPhoneNativeJNI() {
        return copyHelmetLkmsgToPhoneNative();
    }

    private static native boolean copyHelmetDumpToPhoneNative();

    public static boolean copyHelmetDumpToPhoneNativeJNI() {
        return copyHelmetDumpToPhoneNative();
    }

    /**
     * delete dfu file
     * @param context context
     * @param helmetType int
     * @return boolean boolean
     */
    public static boolean deleteHelmetDfuFile(Context context, int helmetType) {
        // An unrecognized type leaves the name empty; getFilePathFromFilesDir then returns "" and
        // deleteFile returns false without touching disk.
        String dfuName = "";
        if (helmetType == HelmetConstants.HELMET_TYPE_WALLEX) {
            dfuName = HelmetConstants.HELMET_WALLEX_UPGRADE_FILE_NAME;
        } else if (helmetType == HelmetConstants.HELMET_TYPE_HALLIDAY) {
            dfuName = HelmetConstants.HELMET_HALLIDAY_UPGRADE_FILE_NAME;
        }

        String dfuPath = VRUtils.getFilePathFromFilesDir(context, dfuName);
        return VRUtils.deleteFile(dfuPath);
    }

    private static native int openProximityNative();

    public static int openProximityNativeJNI() {
        return openProximityNative();
    }

    private static native int openTemperatureControlNative();

    public static int openTemperatureControlNativeJNI() {
        return openTemperatureControlNative();
    }
}
