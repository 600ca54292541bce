package com.huawei.vrinstaller.task.configrequest;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Recorder class for setting values.
 */
public class SettingsRecorder {
    private static final String TAG = "VRInstaller_SettingsRecorder";

    private SettingsRecorder() {
    }

    /**
     * get int from Global database in Settings application
     *
     * @param context      with Application Context
     * @param key          key in Global database
     * @param defaultValue value returned when the key can not be read
     * @return int
     */
    public static int getIntValue(Context context, final String key, final int defaultValue) {
        if (context == null || key == null) {
            Log.w(TAG, "params invalid");
            return defaultValue;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(TAG, "resolver is null");
            return defaultValue;
        }

        // defaultValue is also returned when the key is missing or its stored value does not parse
        // as an int.
        return Settings.Global.getInt(contentResolver, key, defaultValue);
    }

    /**
     * get string from Global database in Setting application
     *
     * @param context context with Application Context
     * @param key key in Global database
     * @return String
     */
    public static String getStringValue(Context context, final String key) {
        if (context == null || key == null) {
            Log.w(TAG, "params invalid");
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(TAG, "resolver is null");
            return null;
        }

        // Null is returned both for bad parameters and for a key with no stored value.
        return Settings.Global.getString(contentResolver, key);
    }

    /**
     * set int to Global database in Settings application
     *
     * @param context with Application Context
     * @param key     key in Global database
     * @param value   to be set to the key
     * @return true when set success, false when set fail
     */
    public static boolean setIntValue(Context context, final String key, final int value) {
        if (context == null || key == null) {
            Log.w(TAG, "params invalid");
            return false;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(TAG, "resolver is null");
            return false;
        }

        // Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission; without it the
        // platform throws SecurityException rather than returning false.
        final boolean isSetSuccess = Settings.Global.putInt(contentResolver, key, value);
        Log.i(TAG, "Settings DB putInt, isSetSuccess = " + isSetSuccess);
        return isSetSuccess;
    }

    /**
     * set string to Global database in Settings application
     *
     * @param context context with Application Context
     * @param key     key in Global database
     * @param value   to be set to the key
     * @return true when set success, false when set fail
     */
    public static boolean setStringValue(Context context, final String key, final String value) {
        // A null value is rejected here, so this method cannot store a null string.
        if (context == null || key == null || value == null) {
            Log.w(TAG, "params invalid");
            return false;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(TAG, "resolver is null");
            return false;
        }

        final boolean isSetSuccess = Settings.Global.putString(contentResolver, key, value);
        Log.i(TAG, "Settings DB putString, isSetSuccess = " + isSetSuccess);
        return isSetSuccess;
    }
}
