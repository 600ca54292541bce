package com.huawei.vrservice.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.huawei.vrservice.VRLog;

/**
 * VRPreferenceUtil
 *
 */
public class VRPreferenceUtil {
    private static final String TAG = "VRService_System_PreferenceUtil";

    private VRPreferenceUtil() {
    }

    /**
     * Every context of the app resolves to the same default preference file.
     */
    private static Context getApplicationContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * setPrefInt
     * @param context Context
     * @param key String
     * @param value int
     */
    public static void setPrefInt(Context context, String key, int value) {
        // With a null context every setter does nothing and the getters fall back to their
        // default.
        if (context == null) {
            VRLog.e(TAG, " context is null in setPrefInt!");
            return;
        }

        VRLog.d(TAG, "set preference " + key + " " + value);
        // apply writes in the background and reports no result.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).edit().putInt(key, value).apply();
    }

    /**
     * getPrefInt
     * @param context Context
     * @param key String
     * @param defValue int
     * @return int
     */
    public static int getPrefInt(Context context, String key, int defValue) {
        if (context == null) {
            VRLog.e(TAG, " context is null in getPrefInt!");
            return defValue;
        }

        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).getInt(key, defValue);
    }

    /**
     * setPrefFloat
     * @param context Context
     * @param key String
     * @param value float
     */
    public static void setPrefFloat(Context context, String key, float value) {
        if (context == null) {
            VRLog.e(TAG, " context is null in setPrefFloat!");
            return;
        }

        VRLog.d(TAG, "set preference " + key + " " + value);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).edit().putFloat(key, value).apply();
    }

    /**
     * getPrefFloat
     * @param context Context
     * @param key String
     * @param defValue float
     * @return float
     */
    public static float getPrefFloat(Context context, String key, float defValue) {
        if (context == null) {
            VRLog.e(TAG, " context is null in getPrefInt!");
            return defValue;
        }

        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).getFloat(key, defValue);
    }

    /**
     * getPrefBoolean
     * @param context Context
     * @param key String
     * @param defValue boolean
     * @return boolean
     */
    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            VRLog.e(TAG, " context is null in getPrefBoolean!");
            return defValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).getBoolean(key, defValue);
    }

    /**
     * setPrefBoolean
     * @param context Context
     * @param key String
     * @param value boolean
     * @return boolean
     */
    public static boolean setPrefBoolean(Context context, String key, boolean value) {
        if (context == null) {
            VRLog.e(TAG, " context is null in setPrefBoolean!");
            return false;
        }

        VRLog.d(TAG, "set preference " + key + " " + value);
        // commit blocks until written and returns whether the write succeeded, unlike apply in the
        // other setters.
        boolean returnValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext(
                context)).edit().putBoolean(key, value).commit();
        return returnValue;
    }
}
