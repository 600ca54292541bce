/*
 * Asks another application, through a permission-protected broadcast, to block uninstalling a
 * fixed list of VR packages. Once it has sent the broadcast, it skips it while a boolean in a
 * shared preferences file says it was already sent. notifyProtectVrApps checks that flag first,
 * builds the intent, sends it, and only then sets the flag. The package list comes from a constant
 * list joined into one comma-separated string extra.
 */
package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;

/**
 * Util to send broadcast to Retail Demo to protection VR app.
 */
public class VrAppProtectionUtil {

    /**
     * Passed to sendBroadcast as the receiver permission, so only receivers holding it get the
     * intent.
     */
    private static final String INTENT_PERMISSION_PACKAGE_CHANGED =
        "com.huawei.retaildemo.permission.PACKAGE_CHANGED";

    private static final String INTENT_EXTRA_KEY_PROTECT_TYPE = "type";

    private static final String INTENT_EXTRA_KEY_PROTECT_PACKAGE_NAMES = "packageNames";

    private static final String INTENT_EXTRA_KEY_PROTECT_ACTION = "action";

    private static final String INTENT_EXTRA_VALUE_PROTECT_TYPE = "addDisallowedUninstallPackages";

    private static final String INTENT_EXTRA_VALUE_PROTECT_ACTION = "add";

    private static final String INTENT_ACTION_PACKAGE_CHANGED =
        "com.huawei.retaildemo.action.PACKAGE_CHANGED";

    private static final String TAG = "VRInstaller_VrAppProtectionUtil";

    private static final String SIGN_COMMA = ",";

    private VrAppProtectionUtil() {
    }

    /**
     * Joins the list with commas and no trailing separator. For entries a, b, c it appends a and a
     * comma, b and a comma, then c and nothing, giving a,b,c. An empty list gives an empty string.
     */
    private static String getProtectionSupportedPackageNames() {
        StringBuilder tmpStringBuilder = new StringBuilder("");
        int tmpSize = ApkConstants.PACKAGE_NAME_LIST_RETAIL_PROTECT_VR_APPS.size();
        for (int i = 0; i < tmpSize; i++) {
            tmpStringBuilder.append(ApkConstants.PACKAGE_NAME_LIST_RETAIL_PROTECT_VR_APPS.get(i))
                .append((i == (tmpSize - 1)) ? "" : SIGN_COMMA);
        }
        return tmpStringBuilder.toString();
    }

    /**
     * Send broadcast to Retail Demo to protection VR app.
     * @param context Context, not null.
     */
    public static void notifyProtectVrApps(Context context) {
        if (null == context) {
            Log.w(TAG, "notifyProtectVrApps, context is null");
            return;
        }

        // The flag is read from the same file and key that the write below sets, so the broadcast
        // goes out only while it is unset; an absent key reads as false.
        if (SharedPrefUtil.getBoolean(
                context, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
                SharedPrefConstants.KEY_ALREADY_BROADCAST_TO_RETAIL_DEMO)) {
            Log.i(TAG, "previously already send broadcast to retail demo, skip");
            return;
        }
        Log.i(TAG, "notifyProtectVrApps, send broadcast to retail demo");

        final Intent tmpIntentProtectVrApp = new Intent(INTENT_ACTION_PACKAGE_CHANGED);
        tmpIntentProtectVrApp.putExtra(
                INTENT_EXTRA_KEY_PROTECT_TYPE, INTENT_EXTRA_VALUE_PROTECT_TYPE);
        tmpIntentProtectVrApp.putExtra(
                INTENT_EXTRA_KEY_PROTECT_ACTION, INTENT_EXTRA_VALUE_PROTECT_ACTION);
        tmpIntentProtectVrApp.putExtra(
                INTENT_EXTRA_KEY_PROTECT_PACKAGE_NAMES, getProtectionSupportedPackageNames());
        // sendBroadcast only queues the intent, so the flag written next records that it was sent,
        // not that any receiver handled it.
        context.sendBroadcast(tmpIntentProtectVrApp, INTENT_PERMISSION_PACKAGE_CHANGED);

        SharedPrefUtil.writeBoolean(
                context, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
                SharedPrefConstants.KEY_ALREADY_BROADCAST_TO_RETAIL_DEMO, true);
    }
}
