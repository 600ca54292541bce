/*
 * Reads and validates the VR app list configuration and decides when the config server may be
 * queried. The configuration is JSON with an integer "version" and a "config" array whose objects
 * carry "pkgName" and "appName". isConfigValid checks all three through parseNodeFromConfig.
 * getPkgInfoOfAppsInConfig reads the locally stored copy through SettingsRecorder and asks the
 * package info server about each package. Environment, publish status and access interval come
 * from system properties, and the interval is fixed once when the class loads.
 */
package com.huawei.vrinstaller.task.configrequest;

import android.content.Context;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.vrinstaller.common.constants.ConfigConstants;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;
import com.huawei.vrinstaller.task.pkginforequest.RequestPkgInfoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper class of config server
 *
 */
public class ConfigHelper {
    private static final String TAG = "VRInstaller_ConfigHelper";
    private static final String SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_TEST_SERVER_KEY =
            "vrinstaller_time_interval_access_config_test_server";
    private static final String SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_COMMERCIAL_SERVER_KEY =
            "vrinstaller_time_interval_access_config_commercial_server";

    private static final String SYSTEM_PROP_CONFIG_ENVIRONMENT_KEY = "vrinstaller_config_environment";
    private static final String SYSTEM_PROP_CONFIG_ENVIRONMENT_VALUE_DEFAULT = "commercial";

    private static final String SYSTEM_PROP_CONFIG_PUBLISH_STATUS_KEY = "vrinstaller_config_publish_status";
    private static final String SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT = "published";

    /**
     * Defaults in minutes: 3 for the test server, 1440 (one day) for the commercial server.
     */
    private static final int SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_TEST_SERVER_VALUE_DEFAULT = 3;
    private static final int SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_COMMERCIAL_SERVER_VALUE_DEFAULT = 1440;

    private static final String DEFAULT_SHARED_PREF_NAME = "com.huawei.vrinstaller_preferences";
    private static final String KEY_STRING_ACCESS_CONFIG_SERVER_TIME = "access_config_server_time";
    private static final String KEY_STRING_VR_APK_LIST = "VRInstaller_VRApkList";
    private static final String NODE_NAME_VERSION = "version";
    private static final String NODE_NAME_PKG = "config";
    private static final String NODE_NAME_PKG_NAME = "pkgName";
    private static final String NODE_NAME_APP_NAME = "appName";

    // Intervals are configured in minutes and converted to milliseconds.
    private static final long ACCESS_CONFIG_TEST_SERVER_TIME_INTERVAL =
            SystemPropertiesEx.getInt(SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_TEST_SERVER_KEY,
                    SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_TEST_SERVER_VALUE_DEFAULT) * 60000L;
    /**
     * Example: the default 1440 minutes gives 1440 * 60000 = 86,400,000 ms. The long literal makes
     * the product a long.
     */
    private static final long ACCESS_CONFIG_COMMERCIAL_SERVER_TIME_INTERVAL =
            SystemPropertiesEx.getInt(SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_COMMERCIAL_SERVER_KEY,
                    SYSTEM_PROP_INTERVAL_ACCESS_CONFIG_COMMERCIAL_SERVER_VALUE_DEFAULT) * 60000L;

    /**
     * The interval of accessing config server, unit is millisecond.
     */
    private static final long ACCESS_CONFIG_SERVER_TIME_INTERVAL = isCommercialConfigEnvironment()
            ? ACCESS_CONFIG_COMMERCIAL_SERVER_TIME_INTERVAL : ACCESS_CONFIG_TEST_SERVER_TIME_INTERVAL;

    private ConfigHelper() {
    }

    /**
     * Never returns null: the result is an empty list for a null context or a config that does not
     * parse. Package and app names are paired by position. A package whose info cannot be fetched
     * is skipped, so the result can be shorter than the config list. This runs one server request
     * per package.
     */
    public static List<DownloadPkgInfo> getPkgInfoOfAppsInConfig(Context context) {
        if (context == null) {
            Log.w(TAG, "context is null");
            return new ArrayList<>(0);
        }
        // Get config stored locally.
        String configFileContent = SettingsRecorder.getStringValue(context, KEY_STRING_VR_APK_LIST);

        List<String> pkgNameList = parseNodeFromConfig(configFileContent, NODE_NAME_PKG, NODE_NAME_PKG_NAME);
        List<String> appNameList = parseNodeFromConfig(configFileContent, NODE_NAME_PKG, NODE_NAME_APP_NAME);

        if (pkgNameList == null || appNameList == null) {
            Log.w(TAG, "pkgNameList or appNameList is null");
            return new ArrayList<>(0);
        }

        Log.i(TAG, "pkgNameList = " + pkgNameList);
        List<DownloadPkgInfo> downloadPkgInfoList = new ArrayList<>(pkgNameList.size());

        String pkgName;
        String appName;

        for (int index = 0, count = pkgNameList.size(); index < count; ++index) {
            pkgName = pkgNameList.get(index);
            appName = appNameList.get(index);

            // Get pkg info from apk info server
            DownloadPkgInfo pkgInfo = new RequestPkgInfoHelper().getPkgInfoFromServer(context, pkgName);
            if (pkgInfo == null) {
                Log.w(TAG, "get pkgInfo of " + pkgName + " failed");
                continue;
            }

            Log.i(TAG, "pkgInfo = " + pkgInfo);

            // update appName
            pkgInfo.setAppName(appName);

            downloadPkgInfoList.add(pkgInfo);
        }
        return downloadPkgInfoList;
    }

    /**
     * Allows the request when no access is recorded or when at least the interval has passed.
     * Example in the commercial environment: the interval is 86,400,000 ms, and a last access
     * 36,000,000 ms ago gives 36,000,000 >= 86,400,000, which is false, so the request is refused.
     * This method only reads the stored time.
     */
    public static boolean isAllowToAccessConfigServer(Context context) {
        if (context == null) {
            Log.w(TAG, "context is null");
            return false;
        }

        long preTimeInMillis =
                SharedPrefUtil.getLong(context, DEFAULT_SHARED_PREF_NAME,
                        KEY_STRING_ACCESS_CONFIG_SERVER_TIME);
        // The default marks that no access was recorded, so the first request is allowed.
        if (preTimeInMillis == SharedPrefConstants.LONG_DEFAULT_VALUE) {
            Log.i(TAG, "preTimeInMillis == default long");
            return true;
        }

        boolean isAllowToAccessConfigServer =
                System.currentTimeMillis() - preTimeInMillis >= ACCESS_CONFIG_SERVER_TIME_INTERVAL;
        Log.i(TAG, "time interval of access config server = " + ACCESS_CONFIG_SERVER_TIME_INTERVAL
            + " ms, is allow to access config server = " + isAllowToAccessConfigServer);

        return isAllowToAccessConfigServer;
    }

    /**
     * Any value other than "commercial" selects the test interval. Class initialisation also calls
     * this to fix ACCESS_CONFIG_SERVER_TIME_INTERVAL.
     */
    public static boolean isCommercialConfigEnvironment() {
        String environment =
                SystemPropertiesEx.get(SYSTEM_PROP_CONFIG_ENVIRONMENT_KEY,
                        SYSTEM_PROP_CONFIG_ENVIRONMENT_VALUE_DEFAULT);
        Log.i(TAG, "config environment = " + environment);
        return SYSTEM_PROP_CONFIG_ENVIRONMENT_VALUE_DEFAULT.equals(environment);
    }

    /**
     * Only "published", the default, returns true; ConfigRequestTask passes the result along with
     * its server query.
     */
    public static boolean isConfigPublished() {
        String publishStatus = SystemPropertiesEx.get(SYSTEM_PROP_CONFIG_PUBLISH_STATUS_KEY,
                SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT);
        Log.i(TAG, "config publish status = " + publishStatus);
        return SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT.equals(publishStatus);
    }

    /**
     * Example: {"version":2,"config":[{"pkgName":"a","appName":"b"}]} passes. Without a "version"
     * field, or without a "config" array, it fails.
     */
    public static boolean isConfigValid(String configFileContent) {
        if (configFileContent == null || configFileContent.isEmpty()) {
            Log.w(TAG, "configContent is null or empty");
            return false;
        }
        if (parseNodeFromConfig(configFileContent, NODE_NAME_VERSION) == ConfigConstants.CONFIG_NODE_INT_VALUE_INVALID) {
            Log.w(TAG, "parse node version fail");
            return false;
        }
        if (parseNodeFromConfig(configFileContent, NODE_NAME_PKG, NODE_NAME_PKG_NAME) == null) {
            Log.w(TAG, "parse node pkgName fail");
            return false;
        }
        if (parseNodeFromConfig(configFileContent, NODE_NAME_PKG, NODE_NAME_APP_NAME) == null) {
            Log.w(TAG, "parse node appName fail");
            return false;
        }

        Log.i(TAG,  "config is valid");
        return true;
    }

    /**
     * Returns CONFIG_NODE_INT_VALUE_INVALID for null arguments, for malformed JSON, and for a
     * missing or non-numeric field, because the JSONObject constructor and getInt throw
     * JSONException in those cases.
     */
    public static int parseNodeFromConfig(String configFileContent, String nodeName) {
        if (configFileContent == null || nodeName == null) {
            Log.w(TAG, "params invalid");
            return ConfigConstants.CONFIG_NODE_INT_VALUE_INVALID;
        }
        int nodeValue = ConfigConstants.CONFIG_NODE_INT_VALUE_INVALID;
        try {
            nodeValue = new JSONObject(configFileContent).getInt(nodeName);
        } catch (JSONException exception) {
            Log.w(TAG, "parse node json exception, msg = " + exception.getMessage());
            return nodeValue;
        }
        return nodeValue;
    }

    /**
     * Returns null for null arguments or any JSON error, such as a missing array or an element
     * that is not an object. Otherwise it returns the sub-node values in array order.
     */
    public static List<String> parseNodeFromConfig(String configFileContent, String nodeName, String subNodeName) {
        if (configFileContent == null || nodeName == null || subNodeName == null) {
            Log.w(TAG, "params invalid");
            return null;
        }
        List<String> subNodeList = null;
        try {
            JSONObject rootObject = new JSONObject(configFileContent);
            JSONArray nodeJsonArray = rootObject.getJSONArray(nodeName);
            if (nodeJsonArray == null) {
                Log.w(TAG, "jsonArray is null");
                return subNodeList;
            }
            List<String> nodeValueList = new ArrayList<>(nodeJsonArray.length());
            String subNodeValue;
            JSONObject nodeObject;
            for (int index = 0, count = nodeJsonArray.length(); index < count; ++index) {
                nodeObject = nodeJsonArray.getJSONObject(index);
                // optString does not throw for a missing sub-node, so one incomplete entry does
                // not abort parsing.
                subNodeValue = nodeObject.optString(subNodeName);
                if (subNodeValue == null) {
                    Log.w(TAG, "nodeValue is null");
                    continue;
                }
                nodeValueList.add(subNodeValue);
            }
            subNodeList = nodeValueList;
        } catch (JSONException exception) {
            Log.w(TAG, "parse node json exception, msg = " + exception.getMessage());
            return subNodeList;
        }
        return subNodeList;
    }
}
