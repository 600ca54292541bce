/*
 * Stand-in for the phone maker's framework class com.huawei.android.os.SystemPropertiesEx.
 * Each call hands on to AOSP's android.os.SystemProperties.
 */
package com.huawei.android.os;

import android.os.SystemProperties;

public class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    /**
     * An unset key gives "".
     */
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
