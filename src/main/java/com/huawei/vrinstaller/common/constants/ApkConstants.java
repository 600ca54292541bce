/*
 * Collects the fixed strings and numbers the installer uses for its VR packages: keys in the
 * system settings database, the handle app's package and activity names, update flags, package
 * source tags and two read-only lists of package names. The retail-protect list holds the same six
 * packages as the current list, in the same order, with the virtual screen package added at the
 * end. The only constructor is private, so the class holds constants and is never instantiated.
 */
package com.huawei.vrinstaller.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * below constant references to VR packages and their settings
 */
public class ApkConstants {
    /**
     * VR related settings database keys
     */
    public static final String SETTINGS_DB_APK_LIST_CONFIG = "VRInstaller_VRApkList";
    /**
     * Settings keys for whether a VR component update exists and whether the app needs an update;
     * the latter pairs with the 0/1 flags below.
     */
    public static final String SETTINGS_DB_VR_COMPONENT_UPDATE = "VRApkList_Update_Available";
    public static final String SETTINGS_DB_APP_UPDATE = "vr_need_update";

    /**
     * activity
     */
    public static final String ACTIVITY_NAME_VRHANDLE = "com.huawei.vrhandle.MainActivity";

    /**
     * Flag key marking that the handle activity named above should be started.
     */
    public static final String FLAG_NEED_START_VRHANDLE = "need_start_vrhandle";

    /**
     * package
     */
    public static final String PKG_NAME_VRHANDLE = "com.huawei.vrhandle";

    /**
     * app versionCode
     */
    public static final int INVALID_APK_VERCODE = -1;

    /**
     * Zero means no update is needed; one, below, means an update is needed.
     */
    public static final int FLAG_NONEED_UPDATE_APP = 0;

    public static final int FLAG_NEED_UPDATE_APP = 1;

    private static final String PACKAGE_NAME_VR_LAUNCHER = "com.huawei.vrlauncherx";

    private static final String PACKAGE_NAME_VR_APPMARKET = "com.huawei.appmarket.vr";

    private static final String PACKAGE_NAME_VR_YOUKU = "com.youku.vr";

    private static final String PACKAGE_NAME_VR_SDK = "com.huawei.hvrsdkserverapp";

    private static final String PACKAGE_NAME_VR_HANDLE = "com.huawei.vrhandle";

    private static final String PACKAGE_NAME_VR_HIMOVIE = "com.huawei.himovie.vr";

    private static final String PACKAGE_NAME_VR_VIRTUAL_SCREEN = "com.huawei.vrvirtualscreen";

    /**
     * Backing array for the public list below. It is private, and nothing here writes to it, so
     * the list's contents stay fixed.
     */
    private static final String[] PACKAGE_NAME_ARRAY_CURRENT_VR_APPS = new String[]{PACKAGE_NAME_VR_SDK,
        PACKAGE_NAME_VR_LAUNCHER, PACKAGE_NAME_VR_APPMARKET, PACKAGE_NAME_VR_YOUKU, PACKAGE_NAME_VR_HANDLE,
        PACKAGE_NAME_VR_HIMOVIE};

    /**
     * Wrapped as unmodifiable, so a caller that tries to add, remove or set an element gets an
     * UnsupportedOperationException.
     */
    public static final List<String> PACKAGE_NAME_LIST_CURRENT_VR_APPS = Collections.unmodifiableList(
        Arrays.asList(PACKAGE_NAME_ARRAY_CURRENT_VR_APPS));

    /**
     * Same entries as the current array plus the virtual screen package, seven names in all.
     */
    private static final String[] PACKAGE_NAME_ARRAY_RETAIL_PROTECT_VR_APPS = new String[]{PACKAGE_NAME_VR_SDK,
        PACKAGE_NAME_VR_LAUNCHER, PACKAGE_NAME_VR_APPMARKET, PACKAGE_NAME_VR_YOUKU, PACKAGE_NAME_VR_HANDLE,
        PACKAGE_NAME_VR_HIMOVIE, PACKAGE_NAME_VR_VIRTUAL_SCREEN};

    public static final List<String> PACKAGE_NAME_LIST_RETAIL_PROTECT_VR_APPS = Collections.unmodifiableList(
        Arrays.asList(PACKAGE_NAME_ARRAY_RETAIL_PROTECT_VR_APPS));

    /**
     * identifier of both pkgName and sourceType
     */
    public static final String PKG_IDENTIFIER_SEPARATOR = "#withSourceType#";

    /**
     * The three possible source tags: released, updatable or unknown.
     */
    public static final String PKG_SOURCE_RELEASED = "released";

    public static final String PKG_SOURCE_UPDATABLE = "updatable";

    public static final String PKG_SOURCE_UNKNOWN = "unknown";

    private ApkConstants() {
    }
}
