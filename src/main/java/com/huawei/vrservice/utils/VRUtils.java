/*
 * Static helpers for the service: starting activities, checking the current user, recognizing a
 * helmet USB device, building and deleting file paths, scheduling a config update and padding
 * views. getFilePathFromFilesDir and deleteFile are combined by VRHelmetUtils.deleteHelmetDfuFile.
 * tryToUpdateApkListConfig reads the helmet version and type from VRHelmetUtils and hands them to
 * a ConfigUpdateTask on the thread pool.
 */
package com.huawei.vrservice.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.util.NetworkUtil;
import com.huawei.vrinstaller.task.configupdatecheck.ConfigUpdateTask;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.manager.VRThreadPoolManager;

import java.io.File;

/**
 * VRUtils
 *
 */
public class VRUtils {
    private static final String TAG = "VRService_System_Utils";
    private static final int AV_PADDING_LEFT = 73;
    private static final int AV_PADDING_RIGHT = 49;

    private VRUtils() {
    }

    /**
     * startActivity
     * @param context Context
     * @param cls Class
     */
    public static void startActivity(Context context, Class<?> cls) {
        if (isNull(context, "context")) {
            return;
        }

        Intent intent = new Intent(context, cls);
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here; other runtime exceptions, such as
            // ActivityNotFoundException, reach the caller.
            VRLog.e(TAG, "IllegalArgumentException in startActivity");
        }
    }

    /**
     * startActivitySafe
     * @param context Context
     * @param intent Intent
     * @param opt Bundle
     */
    public static void startActivitySafe(Context context, Intent intent, Bundle opt) {
        if (context == null || intent == null) {
            VRLog.w(TAG, "context or intent is null in startActivitySafe!");
            return;
        }

        // The flag is added to the caller's own intent object, so the caller sees the change.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // A non-null options bundle selects the startActivity overload that takes options.
            if (opt != null) {
                VRLog.i(TAG, "start activity at displayId1");
                context.startActivity(intent, opt);
            } else {
                VRLog.i(TAG, "start activity at displayId0");
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            VRLog.e(TAG, "start activity not found", e);
        } catch (IllegalArgumentException e) {
            VRLog.e(TAG,"it's not surpport DisplayId1",e);
        }
    }

    /**
     * isNull
     * @param object Object
     * @param objectInfo String
     * @return boolean
     */
    public static boolean isNull(Object object, String objectInfo) {
        if (object == null) {
            VRLog.w(TAG, objectInfo + " is null");
            return true;
        }

        return false;
    }

    /**
     * isOwnerUser
     * @return boolean
     */
    public static boolean isOwnerUser() {
        VRLog.d(TAG, "ActivityManager.currentUser() = " + ActivityManagerEx.getCurrentUser());
        // True only when the foreground user is the owner user.
        return ActivityManagerEx.getCurrentUser() == UserHandleEx.getIdentifier(UserHandleEx.OWNER);
    }

    /**
     * isCurrentUserService
     * @return boolean
     */
    public static boolean isCurrentUserService() {
        int currentUserId = ActivityManagerEx.getCurrentUser();
        // Maps the calling process's uid to its user id; outside a binder call this is the
        // service's own uid.
        int belong2UserId = UserHandleEx.getUserId(Binder.getCallingUid());

        VRLog.d(TAG, "current user is " + currentUserId
            + ", current service is belong to " + belong2UserId);
        return currentUserId == belong2UserId;
    }

    /**
     * isHelmetDevice
     * @param device UsbDevice
     * @return boolean
     */
    public static boolean isHelmetDevice(UsbDevice device) {
        int productID;
        boolean isHelmet = false;
        String name;

        // The vendor check comes first, so a null device or a device from another vendor returns
        // false before its name is read.
        if (device == null || VRConstant.ID_HELMET_VENDOR != device.getVendorId()) {
            VRLog.d(TAG, "dv is null or vendor id error");
            return false;
        }

        // A null product name matches neither constant, so isHelmet stays false.
        name = device.getProductName();
        productID = device.getProductId();
        isHelmet = HelmetConstants.HELMET_WALLEX_NORMAL_MODE_PRODUCT_NAME.equals(name)
            || HelmetConstants.HELMET_HALLIDAY_NORMAL_MODE_PRODUCT_NAME.equals(name);
        // product id 4242 also needs a matching name, 4243 alone is enough
        return (productID == VRConstant.ID_HELMET_PRODUCT && isHelmet)
            || productID == VRConstant.ID_DFU_PRODUCT;
    }

    /**
     * deleteFile
     * @param filePath String
     * @return boolean
     */
    public static boolean deleteFile(String filePath) {
        boolean deleteResult = false;
        // A null or empty path returns false without creating a File.
        if (TextUtils.isEmpty(filePath)) {
            VRLog.w(TAG, "file path is empty");
            return false;
        }

        File file = new File(filePath);
        // A missing file also returns false, so false alone does not show whether the file was
        // absent or the delete failed.
        if (file.exists()) {
            deleteResult = file.delete();
        } else {
            VRLog.w(TAG, "file not exist, path = " + filePath);
        }
        return deleteResult;
    }

    /**
     * getFilePathFromFilesDir
     * @param context Context
     * @param fileName String
     * @return String
     */
    public static String getFilePathFromFilesDir(Context context, String fileName) {
        // Returns "" for a null context or an empty name, and below when getFilesDir returns null;
        // callers pass this "" on to deleteFile, which rejects it.
        if (null == context || TextUtils.isEmpty(fileName)) {
            return "";
        }
        File filesDir = context.getFilesDir();
        if (null == filesDir) {
            return "";
        }
        // Joins the directory and the name with the platform separator, for example filesDir plus
        // "/" plus the file name.
        return filesDir + File.separator + fileName;
    }

    /**
     * tryToUpdateApkListConfig
     * @param context Context
     */
    public static void tryToUpdateApkListConfig(Context context) {
        if (context == null) {
            VRLog.w(TAG, "context is null");
            return;
        }
        // When there is no network, nothing is scheduled and no native call is made.
        if (!NetworkUtil.isNetworkConnected(context)) {
            VRLog.i(TAG, "network unavailable, skip update");
            return;
        }

        // makes sure the native library is loaded before the native call
        String version = VRHelmetUtils.getInstance().getVersionByVcomNativeJNI();
        VRLog.d(TAG, "helmet version is " + version);
        // This is -1 if setHelmetType was never called.
        int type = VRHelmetUtils.getInstance().getHelmetType();
        ConfigUpdateTask task = new ConfigUpdateTask(context, type, version);
        // The task runs on the pool, so this method returns before the update has finished.
        VRThreadPoolManager.getInstance().addNewThread(task);
    }

    /**
     * setViewForVR
     * @param viewLayout View
     */
    public static void setViewForVR(View viewLayout) {
        if (viewLayout != null) {
            // Sets only the left and right padding, 73 and 49 pixels, and resets the top and
            // bottom padding to 0.
            viewLayout.setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
        }
    }

    private static int getPaddingLeft() {
        return AV_PADDING_LEFT;
    }

    private static int getPaddingRight() {
        return AV_PADDING_RIGHT;
    }
}
