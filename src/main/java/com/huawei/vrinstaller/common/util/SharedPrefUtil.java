package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.SharedPrefConstants;

/**
 * Util for SharedPreferences operation.
 */
public class SharedPrefUtil {
    private static final String TAG = "VRInstaller_SharedPrefUtil";

    /**
     * Static helpers only; no instances.
     */
    private SharedPrefUtil() {
    }

    /**
     * Read boolean value by key
     *
     * @param context Context
     * @param config  Preferences file name, null for the default preferences
     * @param key       The key for value which need to read
     * @return boolean Value read
     */
    public static boolean getBoolean(Context context, String config, String key) {
        // A null context or key returns the same default as a missing key, so callers cannot tell
        // the two apart.
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            return false;
        }
        SharedPreferences preferences = getSharedPref(context, config);
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    /**
     * Gets long value associated with the specified key.
     * @param context Context.
     * @param config     preferences file name, null for the default preferences.
     * @param key        key of target value associated with.
     * @return long value associated with.
     */
    public static long getLong(Context context, String config, String key) {
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            // -1 is both the error result and the missing-key default, so a stored -1 cannot be
            // told apart from either.
            return SharedPrefConstants.LONG_DEFAULT_VALUE;
        }
        SharedPreferences preferences = getSharedPref(context, config);
        return preferences.getLong(key, SharedPrefConstants.LONG_DEFAULT_VALUE);
    }

    /**
     * A null config selects the app's default preferences file; any other name opens a private
     * file of that name, created on first write.
     */
    private static SharedPreferences getSharedPref(Context context, String config) {
        SharedPreferences preferences;
        if (null == config) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            preferences = context.getSharedPreferences(config, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Gets string value associated with the specified key.
     * @param context Context.
     * @param config     preferences file name, null for the default preferences.
     * @param key        key of target value associated with.
     * @return string value associated with.
     */
    public static String getString(Context context, String config, String key) {
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            // An empty string is returned for invalid params and missing keys alike, never null.
            return "";
        }
        SharedPreferences preferences = getSharedPref(context, config);
        return preferences.getString(key, "");
    }

    /**
     * Write boolean value by key
     *
     * @param context Context
     * @param config  Preferences file name, null for the default preferences
     * @param key       The key for value which need to write
     * @param value   Value writing to the file
     */
    public static void writeBoolean(Context context, String config, String key, boolean value) {
        // Invalid params drop the write silently; nothing is stored and nothing is thrown.
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            return;
        }

        SharedPreferences sharedPref = getSharedPref(context, config);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // Commits your edits asynchronously.
        editor.apply();
        // Commits your edits synchronously.
        editor.commit();
    }

    /**
     * Writes long value to map with the specified key.
     * @param context Context.
     * @param config     preferences file name, null for the default preferences.
     * @param key        key need to set value with.
     * @param value      real value need to set.
     */
    public static void writeLong(Context context, String config, String key, long value) {
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            return;
        }

        SharedPreferences sharedPref = getSharedPref(context, config);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        // Commits your edits asynchronously.
        editor.apply();
        // Commits your edits synchronously.
        editor.commit();
    }

    /**
     * Writes string value to map with the specified key.
     * @param context Context.
     * @param config     preferences file name, null for the default preferences.
     * @param key        key need to set value with.
     * @param value      string value need to set.
     */
    public static void writeString(Context context, String config, String key,
        String value) {
        if ((null == context) || (null == key)) {
            Log.w(TAG, "params invalid");
            return;
        }

        SharedPreferences sharedPref = getSharedPref(context, config);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A null value removes the key, so a later getString returns "".
        editor.putString(key, value);
        // Commits your edits asynchronously.
        editor.apply();
        // Commits your edits synchronously.
        editor.commit();
    }
}
