/*
 * Fetches and filters the VR app list configuration. getConfigServerUrl chooses a commercial
 * address (GRS base plus a fixed path) or a development one from resources. getInfoFromServer and
 * getInfoFromServerInMapFormat fetch that address through HttpsDownloader and parse the first JSON
 * record of the reply into a ConfigServerInfo or into a version, signature and URL map. That map
 * drives isConfigNewVersionAvailable, which compares its version with the locally stored config,
 * and getConfigFileContent, which downloads the file it points to; generateFinalConfigContent then
 * keeps the apps that fit this phone and rebuilds the config JSON. Everything is static and keeps
 * no state, and handled failures return null, an empty string or false.
 */
package com.huawei.vrinstaller.task.configrequest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.ConfigConstants;
import com.huawei.vrinstaller.common.constants.PhoneConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.grs.GrsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * download config server information
 *
 */
public class ConfigServerDownloader {
    private static final String TAG = "VRInstaller_ConfigServerDownloader";

    /**
     * Separates the device type from the minimum API level in each supported-device entry; the
     * split is made at the first occurrence.
     */
    private static final String SIGN_BAR = "_";

    /**
     * Keys read from the server's reply record; "ver" also keys the version in the map built by
     * parseApkListResponse and read by generateConfig and isConfigNewVersionAvailable.
     */
    private static final String TAG_JSON_VERSION = "ver";
    private static final String TAG_JSON_SIGNATURE = "signature";
    private static final String TAG_JSON_DOWNLOAD_URL = "downloadUrl";
    private static final String TAG_JSON_FILE_ID = "fileId";

    /**
     * Serves two roles: it is the file id a reply must carry to count as the app list, and it is
     * the map key under which the download URL is stored and later read by getConfigFileContent.
     */
    private static final String TAG_JSON_CONFIG = "VRApkListConfig_VRApkList";

    /**
     * Appended to the base URL from GrsManager to form the commercial config server address.
     */
    private static final String COMMERCIAL_SERVER_URL_SUFFIX =
            "/servicesupport/updateserver/data/com.huawei.vrinstaller_VRSetupWizard_VRApkListConfig";

    /**
     * Returned by the URL and content getters instead of null when input or lookups fail.
     */
    private static final String EMPTY_STRING = "";

    /**
     * 不能new对象
     */
    private ConfigServerDownloader() {
    }

    /**
     * Builds the final config JSON from the version in configInfoMap, parsed as an int, and an
     * array of objects pairing pkgNameList[i] with appNameList[i]. Both lists are read by the same
     * index, so appNameList must be at least as long as pkgNameList. Returns null when the version
     * is missing or not numeric (Integer.parseInt throws NumberFormatException on null too), or
     * when ConfigHelper.isConfigValid rejects the result.
     */
    private static String generateConfig(Map<String, String> configInfoMap,
            List<String> pkgNameList, List<String> appNameList) {
        try {
            JSONObject configJSONObject = new JSONObject();
            int version = Integer.parseInt(configInfoMap.get(TAG_JSON_VERSION));
            configJSONObject.put(ConfigConstants.CONFIG_JSON_NODE_TAG_VERSION, version);

            JSONArray configJSONArray = new JSONArray();
            int appListSize = pkgNameList.size();
            for (int index = 0; index < appListSize; index++) {
                String pkgName = pkgNameList.get(index);
                String appName = appNameList.get(index);

                JSONObject otherAppConfigObject = new JSONObject();
                otherAppConfigObject.put(ConfigConstants.CONFIG_JSON_NODE_TAG_PKGNAME, pkgName);
                otherAppConfigObject.put(ConfigConstants.CONFIG_JSON_NODE_TAG_APPNAME, appName);

                configJSONArray.put(otherAppConfigObject);
            }
            configJSONObject.put(ConfigConstants.CONFIG_JSON_NODE_TAG_CONFIG, configJSONArray);

            String finalConfigContent = configJSONObject.toString();

            // check the final config
            if (ConfigHelper.isConfigValid(finalConfigContent)) {
                return finalConfigContent;
            }
        } catch (NumberFormatException | JSONException exp) {
            Log.w(TAG, "generate final config exception, msg = " + exp.getMessage());
            return null;
        }

        // Reached when the built JSON fails validation.
        return null;
    }

    /**
     * generate config file content
     *
     * @param context application context
     * @param configInfoMap config info without app info
     * @param finallyAppConfig full config info of app
     * @return config file content
     */
    public static String generateFinalConfigContent(Context context,
            Map<String, String> configInfoMap, String finallyAppConfig) {
        Log.i(TAG, "enter generateFinalConfigContent");
        if (context == null) {
            Log.w(TAG, "context is null");
            return null;
        }

        // configInfoMap和finallyAppConfig都不能为空
        if (configInfoMap == null || configInfoMap.isEmpty() || finallyAppConfig == null) {
            Log.w(TAG, "config is invalid");
            return null;
        }

        // The loop below reads these three lists by a shared index, treating entry i of each as
        // the same app.
        List<String> pkgList = ConfigHelper
                .parseNodeFromConfig(finallyAppConfig, ConfigConstants.CONFIG_JSON_NODE_TAG_CONFIG,
                        ConfigConstants.CONFIG_JSON_NODE_TAG_PKGNAME);
        List<String> appList = ConfigHelper
                .parseNodeFromConfig(finallyAppConfig, ConfigConstants.CONFIG_JSON_NODE_TAG_CONFIG,
                        ConfigConstants.CONFIG_JSON_NODE_TAG_APPNAME);
        List<String> supportList = ConfigHelper
                .parseNodeFromConfig(finallyAppConfig, ConfigConstants.CONFIG_JSON_NODE_TAG_CONFIG,
                        ConfigConstants.CONFIG_JSON_NODE_TAG_DEVICE_AND_VERSION);

        // 解析后的列表不能为null
        if (pkgList == null || appList == null || supportList == null) {
            Log.w(TAG, "parsed list is null");
            return null;
        }

        // 只取符合条件的application
        Log.i(TAG, "phone type and version is : " + PhoneConstants.PHONE_DEVICE_TYPE_AND_VERSION);
        // Iteration runs over supportList, so pkgList and appList are indexed by its positions.
        int supportListSize = supportList.size();
        List<String> applicationPkgNameList = new ArrayList<>(supportListSize);
        List<String> applicationAppNameList = new ArrayList<>(supportListSize);
        for (int index = 0; index < supportListSize; index++) {
            String supportItem = supportList.get(index);
            try {
                // Each support item is itself a JSON array of strings such as "abc_24", meaning
                // device type abc from API level 24 upward.
                JSONArray jsonArray = new JSONArray(supportItem);
                int arrayLength = jsonArray.length();

                boolean appMatched = false;
                for (int arrayIndex = 0; arrayIndex < arrayLength; arrayIndex++) {
                    // 去掉前后空格
                    String supportDeviceVersion = jsonArray
                            .optString(arrayIndex).trim();
                    // Splits at the first underscore, so "abc_24" gives type "abc" and level 24.
                    // Without an underscore, indexOf returns -1 and substring throws. A type that
                    // contains an underscore leaves a non-numeric level. Either exception skips
                    // the whole app, including any entries after the bad one.
                    String phoneTypeInConfig = supportDeviceVersion
                            .substring(0, supportDeviceVersion.indexOf(SIGN_BAR));
                    int apiLevelInConfig = Integer
                            .parseInt(supportDeviceVersion
                                    .substring(supportDeviceVersion.indexOf(SIGN_BAR) + 1));

                    // 匹配到支持的application，则添加到应用列表中
                    if (PhoneConstants.PHONE_DEVICE_TYPE.equalsIgnoreCase(phoneTypeInConfig)
                            && PhoneConstants.PHONE_SDK_VERSION >= apiLevelInConfig) {
                        appMatched = true;
                        break;
                    }
                }

                if (appMatched) {
                    applicationPkgNameList.add(pkgList.get(index));
                    applicationAppNameList.add(appList.get(index));
                }
            } catch (JSONException | StringIndexOutOfBoundsException | NumberFormatException exp) {
                Log.w(TAG, "filter supported apks exception, msg = " + exp.getMessage());
                continue;
            }
        }

        // The filtered lists may be empty, in which case the config carries the version with an
        // empty app array, subject to isConfigValid.
        return generateConfig(configInfoMap, applicationPkgNameList, applicationAppNameList);
    }

    /**
     * get config file content
     *
     * @param context application context
     * @param applistInfo app list information
     * @return config file content
     */
    public static String getConfigFileContent(Context context,
            Map<String, String> applistInfo) {
        // Failures here return an empty string rather than null.
        if (context == null || applistInfo == null || applistInfo.isEmpty()) {
            Log.w(TAG, "getConfigFileContent, params invalid");
            return EMPTY_STRING;
        }

        // The download URL sits under the TAG_JSON_CONFIG key, as filled in by
        // parseApkListResponse.
        String downloadUrl = applistInfo.get(TAG_JSON_CONFIG);
        String signature = applistInfo.get(TAG_JSON_SIGNATURE);
        String version = applistInfo.get(TAG_JSON_VERSION);

        // The file is downloaded into the app cache directory; without a cache path nothing is
        // downloaded.
        String downloadPath = FileHelper.getCachePath(context);
        if (TextUtils.isEmpty(downloadPath)) {
            return EMPTY_STRING;
        }

        // Signature and version go to HttpsDownloader together with the URL, and its result is
        // returned unchanged.
        String fileContent = HttpsDownloader
                .downloadFileToJson(downloadUrl, downloadPath, signature, version);
        return fileContent;
    }

    private static String getConfigServerUrl() {
        // An empty base URL from GrsManager yields an empty string rather than a bare suffix.
        String acquiredServerUrl = GrsManager.getInstance().acquireConfigServerUrl();
        if (TextUtils.isEmpty(acquiredServerUrl)) {
            return EMPTY_STRING;
        }

        return acquiredServerUrl + COMMERCIAL_SERVER_URL_SUFFIX;
    }

    /**
     * get config server url
     *
     * @param context application context
     * @return server url
     */
    public static String getConfigServerUrl(Context context) {
        if (context == null) {
            return EMPTY_STRING;
        }

        // Commercial environments use the GRS-derived address; otherwise the development address
        // comes from string resources.
        return ConfigHelper.isCommercialConfigEnvironment() ?
                getConfigServerUrl() :
                context.getResources().getString(R.string.cfgserver_url_develop);
    }

    /**
     * get config server info
     *
     * @param configServerUrl config server url
     * @param isProtectedUrlNeedCpVerify need CP check or not
     * @return config serverinfo
     */
    public static ConfigServerInfo getInfoFromServer(String configServerUrl,
            boolean isProtectedUrlNeedCpVerify) {
        // A null response from HttpsDownloader makes parseResponse return null.
        return parseResponse(HttpsDownloader
                .getServerResponse(configServerUrl, isProtectedUrlNeedCpVerify));
    }

    /**
     * 从配置服务器获取到所有的VR应用信息
     *
     * @param configServerUrl 云端配置服务器地址
     * @param isProtectedUrlNeedCpVerify 是否需要校验CP
     * @return 所有的VR应用信息MAP，数据结构包括：信息key值和网络地址即key-val
     */
    public static Map<String, String> getInfoFromServerInMapFormat(
            String configServerUrl, boolean isProtectedUrlNeedCpVerify) {
        String response = HttpsDownloader
                .getServerResponse(configServerUrl, isProtectedUrlNeedCpVerify);

        // 将服务器返回的响应解析为Map数据结构
        return parseApkListResponse(response);
    }

    /**
     * 判断服务器端是否为支持此应用的新版本
     *
     * @param context : ApplicationContext
     * @param configFileInfoMap : 配置文件信息
     * @return 服务器上是否有新的配置文件
     */
    public static boolean isConfigNewVersionAvailable(Context context,
            Map<String, String> configFileInfoMap) {
        Log.i(TAG, "enter isConfigNewVersionAvailable");

        // context , configFileInfoMap不能为空
        if (context == null || configFileInfoMap == null || configFileInfoMap.isEmpty()) {
            Log.w(TAG, "context or configFileInfoMap is invalid");
            return false;
        }

        // 本地配置文件非法
        String localAppConfig = SettingsRecorder
                .getStringValue(context, ApkConstants.SETTINGS_DB_APK_LIST_CONFIG);
        if (!ConfigHelper.isConfigValid(localAppConfig)) {
            return false;
        }

        // 本地配置的版本号不存在
        try {
            int localConfigVersion = ConfigHelper
                    .parseNodeFromConfig(localAppConfig, ConfigConstants.CONFIG_JSON_NODE_TAG_VERSION);
            // CONFIG_NODE_INT_VALUE_INVALID marks a version that could not be read from the local
            // config.
            if (localConfigVersion == ConfigConstants.CONFIG_NODE_INT_VALUE_INVALID) {
                return false;
            }

            // 获取远端服务器端最新VR应用配置版本
            int serverConfigVersion = Integer.parseInt(configFileInfoMap.get(TAG_JSON_VERSION));

            Log.i(TAG, "localConfigVersion = " + localConfigVersion
                    + ", serverConfigVersion = " + serverConfigVersion);

            // 本地配置的版本号 < 服务器端最新的配置的版本号
            return localConfigVersion < serverConfigVersion;
        } catch (NumberFormatException exp) {
            Log.w(TAG, "catch NumberFormatException, msg = " + exp.getMessage());
        }

        return false;
    }

    /**
     * 解析云端返回的响应字符串为MAP数据结构
     *
     * @param response 云端返回的响应字符串
     * @return 解析完后的MAP结构，其中Key=版本号、签名、下载链接，Val=其各自真实值
     */
    private static Map<String, String> parseApkListResponse(String response) {
        // Stays null on both failure paths, so callers get null rather than an empty map.
        Map<String, String> appConfigInfo = null;

        ConfigServerInfo info = parseResponse(response);
        if (info == null) {
            return appConfigInfo;
        }

        // 是否配置文件，此处为VRApkList
        String fileIdInConfig = info.getFileId();
        // Only a reply for the app list file is accepted, and the match ignores case.
        if (!TAG_JSON_CONFIG.equalsIgnoreCase(fileIdInConfig)) {
            return appConfigInfo;
        }

        // Exactly three entries are stored: version, signature and download URL, with the URL
        // keyed by TAG_JSON_CONFIG.
        appConfigInfo = new HashMap<>(3);
        appConfigInfo.put(TAG_JSON_VERSION, info.getVersion());
        appConfigInfo.put(TAG_JSON_SIGNATURE, info.getSignature());
        appConfigInfo.put(TAG_JSON_CONFIG, info.getDownloadUrl());

        return appConfigInfo;
    }

    /**
     * parse response content to config server info
     *
     * @param response response content from server
     * @return config server info
     */
    public static ConfigServerInfo parseResponse(String response) {
        if (response == null) {
            Log.w(TAG, "configServerResponse is null");
            return null;
        }

        try {
            // Only the first element of the reply array is read. An empty array or a non-array
            // reply raises JSONException and yields null.
            JSONArray jsonArray = new JSONArray(response);
            int currentIndex = 0;
            JSONObject configServerJSON = jsonArray.getJSONObject(currentIndex);

            // getString throws JSONException for a missing key, so all four fields are required;
            // the check below also rejects empty values.
            String version = configServerJSON.getString(TAG_JSON_VERSION);
            String signature = configServerJSON.getString(TAG_JSON_SIGNATURE);
            String fileId = configServerJSON.getString(TAG_JSON_FILE_ID);
            String url = configServerJSON.getString(TAG_JSON_DOWNLOAD_URL);
            if (TextUtils.isEmpty(version)
                    || TextUtils.isEmpty(signature)
                    || TextUtils.isEmpty(fileId)
                    || TextUtils.isEmpty(url)) {
                Log.w(TAG, "object property is empty");
                return null;
            }

            // The argument order is version, signature, url, fileId, matching the ConfigServerInfo
            // constructor.
            return new ConfigServerInfo(version, signature, url, fileId);
        } catch (JSONException exp) {
            Log.w(TAG, "json parse exception, msg = " + exp.getMessage());
        }

        return null;
    }
}
