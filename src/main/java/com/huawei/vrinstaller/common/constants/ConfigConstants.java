/*
 * Gives the JSON key names for reading a config document (its config node, package name, app name,
 * version and supported device and version entries) and -1 as the marker for an invalid integer
 * value.
 */
package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to config json nodes
 **/
public class ConfigConstants {
    public static final String CONFIG_JSON_NODE_TAG_CONFIG = "config";

    public static final String CONFIG_JSON_NODE_TAG_PKGNAME = "pkgName";

    public static final String CONFIG_JSON_NODE_TAG_APPNAME = "appName";

    public static final String CONFIG_JSON_NODE_TAG_VERSION = "version";

    public static final String CONFIG_JSON_NODE_TAG_DEVICE_AND_VERSION = "supportDeviceAndVersion";

    public static final int CONFIG_NODE_INT_VALUE_INVALID = -1;

    private ConfigConstants() {
    }
}
