/*
 * Reads the device name from the system property ro.product.device and the SDK level from
 * Build.VERSION, once, when the class is first loaded, then joins them into one key.
 */
package com.huawei.vrinstaller.common.constants;

import android.os.Build;

import com.huawei.android.os.SystemPropertiesEx;

public class PhoneConstants {
    private static final String SYSTEM_PROP_PHONE_DEVICE_TYPE = "ro.product.device";

    public static final String PHONE_DEVICE_TYPE = SystemPropertiesEx.get(SYSTEM_PROP_PHONE_DEVICE_TYPE);

    public static final int PHONE_SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Joined with an underscore, so device "abc" on SDK 28 gives "abc_28".
     */
    public static final String PHONE_DEVICE_TYPE_AND_VERSION = PHONE_DEVICE_TYPE + "_" + PHONE_SDK_VERSION;

    private PhoneConstants() {
    }
}
