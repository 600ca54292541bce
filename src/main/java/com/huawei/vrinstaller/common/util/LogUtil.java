/*
 * Wraps android.util.Log so that verbose, debug and info lines appear only when flags fixed at
 * class load allow them, while w and e always log. Messages come from a Supplier, so a message
 * string is built only when it is actually written.
 */
package com.huawei.vrinstaller.common.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.function.Supplier;

/**
 * the LogUtil
 *
 */
public class LogUtil {
    private static final String TAG = "VRInstaller_LogUtil";

    private static final boolean IS_VERBOSE_ENABLED;

    private static final boolean IS_DEBUG_ENABLED;

    private static final boolean IS_INFO_ENABLED;

    private static final String FIELD_HUAWEI_LOG = "HWLog";

    private static final String FIELD_HUAWEI_MODULE_LOG = "HWModuleLog";

    static {
        boolean isHwLog = false;
        boolean isHwModuleLog = false;
        try {
            // getBoolean(null) reads static fields of Log by reflection. If HWLog is missing, the
            // exception skips the HWModuleLog read and both stay false, whereas a missing
            // HWModuleLog leaves an already read HWLog in place.
            isHwLog = Log.class.getDeclaredField(FIELD_HUAWEI_LOG).getBoolean(null);
            isHwModuleLog = Log.class.getDeclaredField(FIELD_HUAWEI_MODULE_LOG)
                    .getBoolean(null);
        } catch (NoSuchFieldException | IllegalAccessException exception) {
            Log.e(TAG, "init log exception");
        }
        // isLoggable is asked about this class's TAG, not the tag passed in later. For example,
        // HWLog false, HWModuleLog true and TAG loggable at INFO only enables i but not v or d.
        IS_VERBOSE_ENABLED = isHwLog || (isHwModuleLog && Log.isLoggable(TAG, Log.VERBOSE));
        IS_DEBUG_ENABLED = isHwLog || (isHwModuleLog && Log.isLoggable(TAG, Log.DEBUG));
        IS_INFO_ENABLED = isHwLog || (isHwModuleLog && Log.isLoggable(TAG, Log.INFO));
    }

    private LogUtil() {
    }

    public static void v(@NonNull String tag, @NonNull Supplier<String> supplier) {
        // The null checks still run because @NonNull is not enforced at runtime.
        if (tag == null || supplier == null) {
            return;
        }
        if (IS_VERBOSE_ENABLED) {
            Log.v(tag, supplier.get());
        }
    }

    public static void d(@NonNull String tag, @NonNull Supplier<String> supplier) {
        if (tag == null || supplier == null) {
            return;
        }
        if (IS_DEBUG_ENABLED) {
            Log.d(tag, supplier.get());
        }
    }

    public static void i(@NonNull String tag, @NonNull Supplier<String> supplier) {
        if (tag == null || supplier == null) {
            return;
        }
        if (IS_INFO_ENABLED) {
            Log.i(tag, supplier.get());
        }
    }

    public static void w(@NonNull String tag, @NonNull Supplier<String> supplier) {
        if (tag == null || supplier == null) {
            return;
        }
        Log.w(tag, supplier.get());
    }

    public static void e(@NonNull String tag, @NonNull Supplier<String> supplier) {
        if (tag == null || supplier == null) {
            return;
        }
        Log.e(tag, supplier.get());
    }
}
