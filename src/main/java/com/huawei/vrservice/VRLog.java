/*
 * Wraps android.util.Log. Verbose, debug and info messages are written only when the system
 * property ro.config.hw_log is true, while warn and error messages are always written.
 */
package com.huawei.vrservice;

import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;

public class VRLog {
    /**
     * Read once, when the class loads, with false used if the property is absent. Later changes to
     * the property are not seen until the process restarts.
     */
    private static boolean sSysLog = SystemPropertiesEx.getBoolean("ro.config.hw_log", false);

    private VRLog() {
    }

    public static void v(String tag, String msg) {
        if (sSysLog) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sSysLog) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (sSysLog) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sSysLog) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sSysLog) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sSysLog) {
            Log.i(tag, msg, tr);
        }
    }

    /**
     * No sSysLog check here or in e, so warnings and errors appear even when the property is
     * false.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
