/*
 * Decides when to contact the thermal config server, fetches the config descriptor and file, and
 * caches the downloaded JSON, its version and the access time in the app's shared preferences.
 * System properties choose the server, the minimum gap between server accesses and the publish
 * flag sent with the info request. The server is either a commercial one (GRS base URL plus a
 * fixed suffix) or a test URL taken from resources. A caller checks
 * isAllowToAccessThermalConfigServer first, then calls requestThermalConfigInfo and compares
 * versions with isThermalConfigNewVersionAvailable, and finally passes the same info to
 * requestThermalConfig. The stored access time is the state shared across runs: it gates the next
 * access and is written here only after a valid download.
 */
package com.huawei.vrinstaller.task.thermalconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.grs.GrsManager;
import com.huawei.vrinstaller.task.configrequest.ConfigServerDownloader;
import com.huawei.vrinstaller.task.configrequest.ConfigServerInfo;
import com.huawei.vrinstaller.task.configrequest.HttpsDownloader;

/**
 * thermal config downloader
 *
 */
public class ThermalConfigDownloader {
    private static final String TAG = "VRInstaller_ThermalConfigDownloader";

    /**
     * These preference file and key names are repeated in ThermalConfigUpdateTask, which reads and
     * writes the same entries, so both copies must stay identical.
     */
    private static final String APP_SHARED_PREF_NAME = "com.huawei.vrinstaller_preferences";

    private static final String SHARED_PREF_CONTENT_KEY = "vr_thermal_config_content";

    private static final String SHARED_PREF_VERSION_KEY = "vr_thermal_config_version";

    private static final String SHARED_PREF_ACCESS_THERMAL_CONFIG_SERVER_TIME = "access_thermal_config_server_time";

    // value returned by SharedPrefUtil.getLong when nothing has been recorded yet
    private static final long DEFAULT_LONG = -1L;

    private static final String COMMERCIAL_SERVER_URL_SUFFIX
            = "/servicesupport/updateserver/data/com.huawei.vrinstaller_VRSetupWizard_VRThermalConfig";

    private static final String EMPTY_STRING = "";

    private static final String SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER_KEY
            = "vrinstaller_time_interval_access_thermal_config_test_server";

    private static final int SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER_VALUE_DEFAULT = 3;

    /**
     * The property value is in minutes and is converted to milliseconds, so the default 3 gives 3
     * * 60 * 1000 = 180000 ms; the 60L makes the product a long.
     */
    private static final long TIME_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER
            = SystemPropertiesEx.getInt(SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER_KEY,
            SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER_VALUE_DEFAULT) * 60L * 1000;

    private static final String SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER_KEY
            = "vrinstaller_time_interval_access_thermal_config_commercial_server";

    private static final int SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER_VALUE_DEFAULT = 24 * 7 * 60;

    /**
     * With the default of 24 * 7 * 60 = 10080 minutes, this is 10080 * 60 * 1000 = 604800000 ms,
     * one week.
     */
    private static final long TIME_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER
            = SystemPropertiesEx.getInt(SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER_KEY,
            SYSTEM_PROP_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER_VALUE_DEFAULT) * 60L * 1000;

    /**
     * Chosen once when the class loads, so a later change to the environment property has no
     * effect on the interval for the life of the loaded class. Calling
     * isCommercialThermalConfigEnvironment this early works because the key and default it reads
     * are compile-time constants, inlined even though they are declared further down.
     */
    private static final long TIME_INTERVAL_ACCESS_THERMAL_CONFIG_SERVER = isCommercialThermalConfigEnvironment()
            ? TIME_INTERVAL_ACCESS_THERMAL_CONFIG_COMMERCIAL_SERVER
            : TIME_INTERVAL_ACCESS_THERMAL_CONFIG_TEST_SERVER;

    private static final String SYSTEM_PROP_THERMAL_CONFIG_ENVIRONMENT_KEY
            = "vrinstaller_thermal_config_environment";

    private static final String SYSTEM_PROP_THERMAL_CONFIG_ENVIRONMENT_VALUE_DEFAULT = "commercial";

    private static final String SYSTEM_PROP_THERMAL_CONFIG_PUBLISH_STATUS_KEY
            = "vrinstaller_thermal_config_publish_status";

    private static final String SYSTEM_PROP_THERMAL_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT = "published";

    private ThermalConfigDownloader() {
    }

    /**
     * Returns an empty string rather than the bare suffix when GRS yields no base URL.
     */
    private static String getConfigServerUrl() {
        String serverUrl = GrsManager.getInstance().acquireConfigServerUrl();
        return TextUtils.isEmpty(serverUrl) ? EMPTY_STRING : serverUrl + COMMERCIAL_SERVER_URL_SUFFIX;
    }

    private static String getThermalConfigServerUrl(Context context) {
        return isCommercialThermalConfigEnvironment()
                ? getConfigServerUrl()
                : context.getResources().getString(R.string.test_server_url);
    }

    /**
     * is allow to access config server
     *
     * @param context context
     * @return true: allow to access config server; false: not allowed
     */
    public static boolean isAllowToAccessThermalConfigServer(Context context) {
        Log.i(TAG, "enter isAllowToAccessThermalConfigServer");
        if (context == null) {
            Log.w(TAG, "context is null");
            return false;
        }

        long previousTimeInMillis = SharedPrefUtil.getLong(context, APP_SHARED_PREF_NAME,
                SHARED_PREF_ACCESS_THERMAL_CONFIG_SERVER_TIME);
        // No access has ever been recorded, so the first check always allows contacting the
        // server.
        if (previousTimeInMillis == DEFAULT_LONG) {
            Log.i(TAG, "previousTimeInMillis == default long");
            return true;
        }

        // Example on the test interval: recorded 1000000, now 1180000, so the gap of 180000 is at
        // least 180000 and access is allowed. If the clock was set back below the recorded time,
        // the gap is negative and access stays denied.
        long timeInterval = System.currentTimeMillis() - previousTimeInMillis;
        boolean flag = timeInterval >= TIME_INTERVAL_ACCESS_THERMAL_CONFIG_SERVER;
        Log.i(TAG, "time interval of access thermal config server = " + TIME_INTERVAL_ACCESS_THERMAL_CONFIG_SERVER
                + " ms, current time interval = " + timeInterval + "ms"
                + ", is allow to access thermal config server = " + flag);
        return flag;
    }

    /**
     * Only the exact, case-sensitive value "commercial", which is also the default when the
     * property is unset, selects the commercial server; any other value selects the test server
     * URL.
     */
    private static boolean isCommercialThermalConfigEnvironment() {
        String environment = SystemPropertiesEx.get(SYSTEM_PROP_THERMAL_CONFIG_ENVIRONMENT_KEY,
                SYSTEM_PROP_THERMAL_CONFIG_ENVIRONMENT_VALUE_DEFAULT);
        Log.i(TAG, "thermal config environment = " + environment);
        return SYSTEM_PROP_THERMAL_CONFIG_ENVIRONMENT_VALUE_DEFAULT.equals(environment);
    }

    /**
     * is thermal config new version available
     *
     * @param context          context
     * @param thermalConfigInfo thermal config info
     * @return true, if thermal config new version available
     */
    public static boolean isThermalConfigNewVersionAvailable(Context context, ConfigServerInfo thermalConfigInfo) {
        Log.i(TAG, "enter isThermalConfigNewVersionAvailable");
        int localThermalConfigVersion = -1;
        int serverThermalConfigVersion = -1;
        boolean isNewVersionAvailable = false;

        if (context == null || thermalConfigInfo == null) {
            Log.w(TAG, "context or thermalConfigInfo is null");
            return false;
        }

        // A missing or non-numeric stored version, or a non-numeric server version, makes
        // Integer.parseInt throw, and the method then reports no new version.
        try {
            String vrThermalConfigVersion = SharedPrefUtil.getString(context,
                    APP_SHARED_PREF_NAME, SHARED_PREF_VERSION_KEY);
            localThermalConfigVersion = Integer.parseInt(vrThermalConfigVersion);
            String serverVersion = thermalConfigInfo.getVersion();
            serverThermalConfigVersion = Integer.parseInt(serverVersion);
            Log.i(TAG, "thermal config version, local is " + localThermalConfigVersion
                    + ", server is " + serverThermalConfigVersion);
        } catch (NumberFormatException e) {
            Log.w(TAG, "catch NumberFormatException, msg = " + e.getMessage());
            return false;
        }

        // The server version must be strictly greater: local 3 and server 5 give true, while 5 and
        // 5, or local 6 and server 5, give false.
        if (localThermalConfigVersion < serverThermalConfigVersion) {
            isNewVersionAvailable = true;
        }

        return isNewVersionAvailable;
    }

    /**
     * Only the exact value "published", which is also the default, yields true; the result is sent
     * as the flag of the info request.
     */
    private static boolean isThermalConfigPublished() {
        String publishStatus = SystemPropertiesEx.get(SYSTEM_PROP_THERMAL_CONFIG_PUBLISH_STATUS_KEY,
                SYSTEM_PROP_THERMAL_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT);
        Log.i(TAG, "thermal config publish status = " + publishStatus);
        return SYSTEM_PROP_THERMAL_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT.equals(publishStatus);
    }

    /**
     * request thermal config server
     *
     * @param context    context
     * @param thermalConfigInfo thermal config info
     */
    public static void requestThermalConfig(Context context, ConfigServerInfo thermalConfigInfo) {
        Log.i(TAG, "enter requestThermalConfig");
        String version;
        String downloadUrl;
        String fileId;
        String signature;
        String jsonString;
        if (context == null || thermalConfigInfo == null) {
            Log.w(TAG, "context or thermalConfigInfo is null");
            return;
        }

        downloadUrl = thermalConfigInfo.getDownloadUrl();
        version = thermalConfigInfo.getVersion();
        signature = thermalConfigInfo.getSignature();
        fileId = thermalConfigInfo.getFileId();
        Log.i(TAG, "downloadUrl = " + downloadUrl + System.lineSeparator()
                + "version = " + version + System.lineSeparator()
                + "fileId = " + fileId);

        // Without a cache directory nothing is downloaded and no access time is stored, so the
        // next allowed run tries again.
        String cachePath = FileHelper.getCachePath(context);
        if (TextUtils.isEmpty(cachePath)) {
            return;
        }

        // Signature and version travel with the URL to the downloader, and the returned string is
        // kept only if ThermalUtil.isThermalConfigValid accepts it below.
        jsonString = HttpsDownloader.downloadFileToJson(downloadUrl, cachePath, signature, version);

        // On a failed or invalid download nothing is written, so the previously cached content,
        // version and access time stay in effect.
        if (!ThermalUtil.isThermalConfigValid(jsonString)) {
            Log.w(TAG, "download thermal config fail or downloaded config is invalid, skip record to database");
            return;
        }

        // record vr config and version to shared preferences
        SharedPrefUtil.writeString(context, APP_SHARED_PREF_NAME, SHARED_PREF_CONTENT_KEY, jsonString);
        SharedPrefUtil.writeString(context, APP_SHARED_PREF_NAME, SHARED_PREF_VERSION_KEY, version);

        // record time of access config server
        SharedPrefUtil.writeLong(context, APP_SHARED_PREF_NAME,
                SHARED_PREF_ACCESS_THERMAL_CONFIG_SERVER_TIME, System.currentTimeMillis());
    }

    /**
     * request thermal config server info
     *
     * @param context context
     * @return thermal config info
     */
    public static ConfigServerInfo requestThermalConfigInfo(Context context) {
        Log.i(TAG, "enter requestThermalConfigInfo");
        // The test or commercial URL and the publish flag are resolved on every call; the callers
        // in this package handle a null result.
        return ConfigServerDownloader.getInfoFromServer(getThermalConfigServerUrl(context),
                isThermalConfigPublished());
    }

}
