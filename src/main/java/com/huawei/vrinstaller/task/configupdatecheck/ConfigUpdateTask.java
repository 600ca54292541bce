/*
 * Checks for newer app-list configuration, app packages and a helmet upgrade file, and records
 * what needs updating. run() calls appUpdate() and then componentUpdate(), and both append entries
 * to the shared mUpdateArray: app names first, then the helmet file id. appUpdate() may first
 * rewrite the stored config, then rereads it to compare each configured app with the installed
 * packages. The collected array is written to the settings store only if it is non-empty, so an
 * earlier stored value stays when nothing is found.
 */
package com.huawei.vrinstaller.task.configupdatecheck;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.provider.SharedPreferenceProvider;
import com.huawei.vrinstaller.task.componentmanager.HelmetUpgradeFileManager;
import com.huawei.vrinstaller.task.configrequest.ConfigHelper;
import com.huawei.vrinstaller.task.configrequest.ConfigServerDownloader;
import com.huawei.vrinstaller.task.configrequest.ConfigServerInfo;
import com.huawei.vrinstaller.task.configrequest.SettingsRecorder;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * check config version
 *
 */
public class ConfigUpdateTask implements Runnable {
    /**
     * Log tag used by every message from this task.
     */
    private static final String TAG = "VRInstaller_ConfigUpdateTask";

    /**
     * JSON key used for every entry in mUpdateArray, including helmet file ids, which are not app
     * names.
     */
    private static final String JSON_TAG_COMPONENT_NAME = "appName";

    private Context mContext;

    /**
     * Selects how mLocalVersion is parsed and which helmet upgrade file HelmetUpgradeFileManager
     * checks.
     */
    private int mHelmetType;

    /**
     * Local helmet version string; only the part after a per-helmet identifier is compared.
     */
    private String mLocalVersion;

    /**
     * Entries accumulate for the life of the instance, so a second run() on the same object
     * appends to the first run's entries.
     */
    private JSONArray mUpdateArray;

    public ConfigUpdateTask(Context context, int helmetType, String version) {
        mContext = context;
        mHelmetType = helmetType;
        mLocalVersion = version;
        mUpdateArray = new JSONArray();
    }

    /**
     * Decides whether to contact the config server, then always checks app packages against
     * whatever config is stored afterwards.
     */
    private void appUpdate() {
        // A missing or invalid stored config forces a server request, without checking whether
        // access is allowed.
        if (checkIfNeedInitConfig(mContext)) {
            Log.i(TAG, "need access config server to init config");
            Map<String, String> infoMap = ConfigServerDownloader.getInfoFromServerInMapFormat(
                    ConfigServerDownloader.getConfigServerUrl(mContext), ConfigHelper.isConfigPublished());
            tryToRefreshConfig(mContext, infoMap);
        } else if (ConfigHelper.isAllowToAccessConfigServer(mContext)) {
            Map<String, String> infoMap = ConfigServerDownloader.getInfoFromServerInMapFormat(
                    ConfigServerDownloader.getConfigServerUrl(mContext), ConfigHelper.isConfigPublished());
            if (ConfigServerDownloader.isConfigNewVersionAvailable(mContext, infoMap)) {
                Log.i(TAG, "request config server success, and new config version available");
                tryToRefreshConfig(mContext, infoMap);
            } else if (infoMap == null || infoMap.isEmpty()) {
                Log.w(TAG, "isAllowToAccessConfigServer, else case");
            } else {
                Log.i(TAG, "request config server success, but no new config version");
                // The server answered but had nothing newer, so only the access time is recorded.
                SharedPrefUtil.writeLong(mContext, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
                        SharedPrefConstants.KEY_ACCESS_CONFIG_SERVER_TIME, System.currentTimeMillis());
            }
        } else {
            Log.w(TAG, "checkIfNeedInitConfig, else case");
        }

        // Read after any refresh above, so a newly written config is the one checked.
        List<DownloadPkgInfo> localConfigList = ConfigHelper.getPkgInfoOfAppsInConfig(mContext);
        checkApkUpdate(mContext, localConfigList);
    }

    /**
     * Collects the names of configured apps that are not installed or have an update available.
     */
    private void checkApkUpdate(Context context, List<DownloadPkgInfo> localConfig) {
        // Adds each configured app that FileHelper reports as not installed, or as installed with
        // an update for its version code. Null entries are skipped and list order is kept.
        int size = localConfig.size();
        List<String> apkNameList = new ArrayList<>(size);

        for (DownloadPkgInfo info : localConfig) {
            if (info == null) {
                continue;
            }
            String packageName = info.getPackageName();
            String name = info.getAppName();
            int versionCode = info.getVersionCode();

            boolean isApkInstalled = FileHelper.isApkInstalled(context, packageName);
            boolean isApkUpdateAvailable = FileHelper.isUpdateAvailable(context, packageName, versionCode);
            Log.i(TAG, packageName + ", isApkInstalled = " + isApkInstalled
                    + ", isApkUpdateAvailable = " + isApkUpdateAvailable);
            if (!isApkInstalled || isApkUpdateAvailable) {
                apkNameList.add(name);
            }
        }
        // Names are collected first and then pushed, so mUpdateArray receives them in config order
        // after all checks are done.
        for (String name : apkNameList) {
            pushNameIntoArray(name);
        }
        boolean isNewApkVersionAvailable = (apkNameList.size() != 0);
        Log.i(TAG, "is newer apk version available : " + isNewApkVersionAvailable);
    }

    /**
     * Returns true when the stored app-list config fails ConfigHelper.isConfigValid, for example
     * when nothing has been stored yet.
     */
    private boolean checkIfNeedInitConfig(Context context) {
        String db = SettingsRecorder.getStringValue(
                context, ApkConstants.SETTINGS_DB_APK_LIST_CONFIG);
        return !ConfigHelper.isConfigValid(db);
    }

    private void componentUpdate() {
        Log.i(TAG, "check component update start");
        helmetUpgradeFileUpdate();
    }

    /**
     * A null result from checkUpdate means no update and leaves the upgrade flag unchanged;
     * otherwise the flag is set to true or false from the version comparison.
     */
    private void helmetUpgradeFileUpdate() {
        ConfigServerInfo serverInfo = HelmetUpgradeFileManager.getInstance().checkUpdate(mContext, mHelmetType);
        if (serverInfo == null) {
            Log.i(TAG, "do not need to update helmet upgrade file.");
        } else {
            boolean isUpdateAvailable = isHelmetNewVersionAvailable(mHelmetType, mLocalVersion, serverInfo.getVersion());
            Log.i(TAG, "is newer helmet update file available: " + isUpdateAvailable);

            setUpdateFlagIntoPreference(isUpdateAvailable);
            if (isUpdateAvailable) {
                String fileId = serverInfo.getFileId();
                pushNameIntoArray(fileId);
            }
        }
    }

    /**
     * Returns false for empty versions, an unknown helmet type, a missing identifier or a
     * non-numeric code. Only a strictly greater cloud code counts as newer.
     */
    private boolean isHelmetNewVersionAvailable(int helmetType, String localVersion, String cloudVersion) {
        boolean isNewVerAvailable = false;
        if (TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(cloudVersion)) {
            // ignore
        } else {
            Log.i(TAG, "isHelmetNewVersionAvailable, helmetType = " + helmetType + ", localVersion = " + localVersion
                + ", serverVersion = " + cloudVersion);
            String localCodeS = "";
            if (helmetType == HelmetConstants.HELMET_TYPE_WALLEX) {
                // Skips 8 characters from the start of the identifier; the remaining suffix is
                // parsed as is, so a suffix that contains dots fails to parse and gives false.
                int offset = 8;
                int index = localVersion.indexOf(HelmetConstants.VERSION_IDENTIFIER_WALLEX);
                if (index < 0) {
                    return isNewVerAvailable;
                }
                index += offset;
                localCodeS = localVersion.substring(index);
            } else if (helmetType == HelmetConstants.HELMET_TYPE_HALLIDAY) {
                // Skips 6 characters and removes dots, so a suffix of "1.0.5" becomes 105, and a
                // cloud version of "106" is then newer.
                int offset = 6;
                int index = localVersion.indexOf(HelmetConstants.VERSION_IDENTIFIER_HALLIDAY);
                if (index < 0) {
                    return isNewVerAvailable;
                }
                index += offset;
                localCodeS = localVersion.substring(index).replace(".", "");
            } else {
                return isNewVerAvailable;
            }
            try {
                int localVersionCode = Integer.parseInt(localCodeS);
                int cloudVersionCode = Integer.parseInt(cloudVersion);
                Log.i(TAG, "localVersionCode = " + localVersionCode
                    + ", serverVersionCode = " + cloudVersionCode);
                if (cloudVersionCode > localVersionCode) {
                    isNewVerAvailable = true;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "isHelmetNewVersionAvailable, NumberFormatException, message = "
                    + e.getMessage());
            }
        }

        return isNewVerAvailable;
    }

    /**
     * Adds {"appName": value}. If the put throws, the entry is dropped and only logged.
     */
    private void pushNameIntoArray(String appName) {
        try {
            JSONObject nameObject = new JSONObject();
            nameObject.put(JSON_TAG_COMPONENT_NAME, appName);
            mUpdateArray.put(nameObject);
        } catch (JSONException e) {
            Log.e(TAG, "json put name occurs exception");
        }
    }

    /**
     * Overwrites the component-update setting with the whole array, e.g.
     * [{"appName":"A"},{"appName":"B"}].
     */
    private void putUpdateIntoDatabase() {
        String updateAppContent = mUpdateArray.toString();
        Log.i(TAG, "putUpdateIntoDatabase, updateAppContent = " + updateAppContent);

        SettingsRecorder.setStringValue(
                mContext, ApkConstants.SETTINGS_DB_VR_COMPONENT_UPDATE, updateAppContent);
    }

    /**
     * The flag goes through the content resolver, using a URI built from the provider's
     * boolean-set prefix and the preference file name. With a null resolver, nothing is written.
     */
    private void setUpdateFlagIntoPreference(boolean isUpdateAvailable) {
        Uri uri = Uri.parse(SharedPreferenceProvider.URI_SET_BOOLEAN_PREFIX
                + SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME);
        ContentValues values = new ContentValues();
        values.put(SharedPrefConstants.KEY_HELMET_UPGRADE_FLAG, isUpdateAvailable);
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            resolver.insert(uri, values);
        }
    }

    /**
     * Refresh runs in two stages: download the raw content, then generate the final content. An
     * empty result from either stage leaves the stored config unchanged.
     */
    private void tryToRefreshConfig(Context context, Map<String, String> serverMap) {
        String configFileContent = ConfigServerDownloader.getConfigFileContent(context, serverMap);
        if (configFileContent == null || configFileContent.isEmpty()) {
            Log.w(TAG, "configFileContent is invalid");
        } else {
            // The access time is recorded as soon as raw content arrives, even if generating the
            // final content then fails.
            SharedPrefUtil.writeLong(mContext, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
                    SharedPrefConstants.KEY_ACCESS_CONFIG_SERVER_TIME, System.currentTimeMillis());
            String finalConfigContent = ConfigServerDownloader.generateFinalConfigContent(context, serverMap, configFileContent);
            if (finalConfigContent == null || finalConfigContent.isEmpty()) {
                Log.w(TAG, "finalConfigContent is invalid");
            } else {
                boolean result = SettingsRecorder.setStringValue(
                        context, ApkConstants.SETTINGS_DB_APK_LIST_CONFIG, finalConfigContent);
                Log.w(TAG, "is refresh config success = " + result);
            }
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "start to check config update from config server");
        // With a null context, no checks run and nothing is stored.
        if (mContext == null) {
            Log.w(TAG, "context is null");
        } else {
            appUpdate();
            componentUpdate();
            // Writing only when non-empty keeps the previous stored value when no updates are
            // found.
            if (mUpdateArray.length() > 0) {
                putUpdateIntoDatabase();
            }
        }
    }
}
