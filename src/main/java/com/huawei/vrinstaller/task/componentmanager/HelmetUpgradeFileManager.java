/*
 * Manages the headset upgrade file for the helmet type stored through setHelmetType: it builds the
 * config server URL for that type, queries the server, measures the download, and cleans up the
 * archive and the unpacked .dfu file afterwards. A holder class creates one shared instance
 * lazily, so the helmet type is state shared by every caller and has to be set before
 * getDownloadFileInfo or downloadAndUncompressFail run. checkUpdate limits server queries with a
 * timestamp kept in shared preferences, and the success path clears the upgrade flag in the same
 * preferences file.
 */
package com.huawei.vrinstaller.task.componentmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.grs.GrsManager;
import com.huawei.vrinstaller.task.configrequest.ConfigServerDownloader;
import com.huawei.vrinstaller.task.configrequest.ConfigServerInfo;
import com.huawei.vrinstaller.task.configrequest.DownloadFileInfo;
import com.huawei.vrinstaller.task.configrequest.HttpsDownloader;

import java.io.File;

/**
 * HelmetUpgradeFileManager is used to manage helmet files (download and uncompress files).
 *
 */

public class HelmetUpgradeFileManager extends ComponentManager {
    // System property holding the minimum interval between server accesses, in milliseconds.
    private static final String SYSTEM_PROP_KEY_ACCESS_INTERVAL_TIME = "access_dfu_interval_time_key";
    /**
     * Used when the system property is unset: 259,200,000 ms, which is 72 hours.
     */
    private static final int ACCESS_INTERVAL_DEFAULT = 259200000;

    /**
     * Read once when the class loads, so a later change to the property only takes effect in a new
     * process.
     */
    private static final long SERVER_ACCESS_INTERVAL =
            SystemPropertiesEx.getInt(SYSTEM_PROP_KEY_ACCESS_INTERVAL_TIME,
                    ACCESS_INTERVAL_DEFAULT);

    /**
     * Appended to the GRS base URL in the commercial environment only; the test environment uses
     * its resource URL unchanged.
     */
    private static final String COMMERCIAL_SERVER_URL_SUFFIX =
            "/servicesupport/updateserver/data/com.huawei.vrservice_VRSetupWizard_HeadsetUpdateFile";

    /**
     * Query appended to the config server url to request the files of halliday helmets.
     */
    private static final String MATCH_RULE_HELMET_TYPE_HALLIDAY = "?helmetType=halliday";

    private static final String EMPTY_STRING = "";
    private static final String TAG = "VRInstaller_HelmetUpgradeFileManager";
    private static final String ZIP_FILE_NAME = "Headset_update_file.zip";

    private static final String SHARED_PREF_NAME = "com.huawei.vrinstaller_preferences";
    private static final String KEY_ACCESS_HELMET_UPGRADE_SERVER_RECORD = "access_helmet_upgrade_server_record";
    /**
     * The same file and key that ConfigRequestTask reads to decide whether to request the headset
     * file; downloadAndUncompressSuccess sets it to false.
     */
    private static final String KEY_HELMET_UPGRADE_FLAG = "helmet_upgrade_flag";
    private static final String TASK_TAG_HELMET_UPGRADE_FILE = "helmet_upgrade_file";
    /**
     * Names of the unpacked upgrade file for each helmet type, looked up in the save directory.
     */
    private static final String FILE_NAME_BESS = "vr_glass.dfu";
    private static final String FILE_NAME_HALLIDAY = "vr_halliday_glass.dfu";

    /**
     * Values matched by the URL and file path switches; any other value gets an empty URL or path.
     */
    private static final int HELMET_TYPE_BESS = 0;
    private static final int HELMET_TYPE_HALLIDAY = 1;

    // System properties to check whether helmet upgrade config is published, the default is published.
    private static final String SYSTEM_PROP_CONFIG_PUBLISH_STATUS_KEY = "vrinstaller_upgrade_config_publish_status";
    private static final String SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT = "published";

    // System properties to check whether the environment is commercial, the default is commercial.
    private static final String SYSTEM_PROP_KEY_CONFIG_ENVIRONMENT = "dfu_config_environment_key";
    private static final String SYSTEM_PROP_VALUE_CONFIG_ENVIRONMENT_DEFAULT = "commercial";

    // int keeps record of which type of helmet is connecting
    private int mHelmetType = HelmetConstants.HELMET_TYPE_UNKNOWN;

    /**
     * Private, so the holder's instance is the only one.
     */
    private HelmetUpgradeFileManager() {
    }

    /**
     * Returns true when the recorded access is too recent, meaning the caller must not query now.
     * Example: with the default 259,200,000 ms interval and a last access 86,400,000 ms ago,
     * 86,400,000 < 259,200,000, so it returns true and checkUpdate stops.
     */
    private boolean checkAccessInterval(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastAccessTime = SharedPrefUtil.getLong(context, SHARED_PREF_NAME,
                KEY_ACCESS_HELMET_UPGRADE_SERVER_RECORD);
        Log.i(TAG, "checkAccessInterval, currentTime = " + currentTime + ", lastAccessTime = " + lastAccessTime
                + ", SERVER_ACCESS_INTERVAL = " + SERVER_ACCESS_INTERVAL);
        if (currentTime - lastAccessTime < SERVER_ACCESS_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * getComponentFilePath gives an empty path when the file is absent or the type is unknown, and
     * in that case deleteFile only logs.
     */
    private void deleteComponentFile(Context context, int componentType) {
        deleteFile(context, getComponentFilePath(context, componentType));
    }

    private void deleteCompressFile(Context context) {
        deleteFile(context, getCompressedFilePath(context));
    }

    /**
     * Logs "failed" both when delete returns false and when the file does not exist, because
     * result stays false in that case.
     */
    private void deleteFile(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            Log.w(TAG, "delete file failed, parameters error.");
            return;
        }
        File file = new File(path);
        boolean result = false;
        if (file.exists()) {
            result = file.delete();
        }
        if (result) {
            Log.i(TAG, "delete " + path + " success.");
        } else {
            Log.i(TAG, "delete " + path + " failed.");
        }
    }

    /**
     * Returns an empty string when GRS gives no base URL, so the suffix is never appended on its
     * own.
     */
    private static String getConfigServerUrl() {
        String baseUrl = GrsManager.getInstance().acquireConfigServerUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return EMPTY_STRING;
        }
        return baseUrl + COMMERCIAL_SERVER_URL_SUFFIX;
    }

    /**
     * The environment property chooses the base URL: "commercial", also the default, uses GRS plus
     * the fixed suffix, and any other value uses the test_url_base string resource. BESS uses that
     * base as is. Halliday adds the helmetType query unless the base is empty. Any other type
     * yields an empty URL.
     */
    private String getConfigServerUrl(Context context, int helmetType) {
        String configEnv =
                SystemPropertiesEx.get(SYSTEM_PROP_KEY_CONFIG_ENVIRONMENT, SYSTEM_PROP_VALUE_CONFIG_ENVIRONMENT_DEFAULT);
        Log.i(TAG, "helmet upgrade config environment = " + configEnv);
        String baseUrl;
        if (SYSTEM_PROP_VALUE_CONFIG_ENVIRONMENT_DEFAULT.equals(configEnv)) {
            baseUrl = getConfigServerUrl();
        } else {
            baseUrl = context.getResources().getString(R.string.test_url_base);
        }

        String serverUrl = EMPTY_STRING;
        switch (helmetType) {
            case HELMET_TYPE_BESS: {
                serverUrl = baseUrl;
                break;
            }
            case HELMET_TYPE_HALLIDAY: {
                if (TextUtils.isEmpty(baseUrl)) {
                    break;
                }
                serverUrl = baseUrl + MATCH_RULE_HELMET_TYPE_HALLIDAY;
                break;
            }
            default: {
                break;
            }
        }

        return serverUrl;
    }

    /**
     * Returns saveDir/fileName only when that file already exists. With a null context, an empty
     * save directory or a missing file it returns an empty string, so callers cannot tell bad
     * input from a file that has not been downloaded.
     */
    private String getFilePath(Context context, String fileName) {
        String filePath = EMPTY_STRING;
        if (context == null) {
            return filePath;
        }
        String saveDir = getSaveDir(context);
        if (TextUtils.isEmpty(saveDir)) {
            return filePath;
        }
        filePath = saveDir + File.separator + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            filePath = EMPTY_STRING;
        }
        return filePath;
    }

    /**
     * The Instance holder is initialised on the first call, which creates the single instance.
     */
    public static HelmetUpgradeFileManager getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Only the exact value "published", which is also the default, counts as published; the result
     * goes with the server query.
     */
    private static boolean isUpgradeConfigPublished() {
        String publishStatus = SystemPropertiesEx.get(SYSTEM_PROP_CONFIG_PUBLISH_STATUS_KEY,
                SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT);
        Log.i(TAG, "helmet upgrade config publish status = " + publishStatus);
        return SYSTEM_PROP_CONFIG_PUBLISH_STATUS_VALUE_DEFAULT.equals(publishStatus);
    }

    /**
     * Stores the current time as the last access; checkUpdate calls it only after a non-null
     * server reply.
     */
    private void recordAccessTime(Context context) {
        SharedPrefUtil.writeLong(context, SHARED_PREF_NAME,
                KEY_ACCESS_HELMET_UPGRADE_SERVER_RECORD, System.currentTimeMillis());
    }

    /**
     * Returns null for a null context or while the access interval has not passed. Otherwise it
     * queries the server for the given helmet type and records the access time only when a reply
     * comes back, so a failed query does not hold back the next attempt.
     */
    @Override
    public ConfigServerInfo checkUpdate(Context context, int helmetType) {
        Log.i(TAG, "checkUpdate");
        if (context == null) {
            Log.w(TAG, "context is null, return");
            return null;
        }

        if (checkAccessInterval(context)) {
            Log.i(TAG, "The access to the server is too frequent, stop.");
            return null;
        }

        ConfigServerInfo info =
                ConfigServerDownloader.getInfoFromServer(getConfigServerUrl(context, helmetType),
                        isUpgradeConfigPublished());
        if (info != null) {
            recordAccessTime(context);
        }
        return info;
    }

    /**
     * Deletes the archive and the unpacked file for the stored helmet type. The upgrade flag is
     * left as it is.
     */
    @Override
    public void downloadAndUncompressFail(Context context) {
        Log.i(TAG, "downloadAndUncompressFail");
        if (context == null) {
            Log.e(TAG, "error, context is null");
            return;
        }
        deleteCompressFile(context);

        int helmetType = getHelmetType();
        Log.i(TAG, "downloadAndUncompressFail, helmetType = " + helmetType);
        deleteComponentFile(context, helmetType);
    }

    /**
     * Clears the upgrade flag so ConfigRequestTask stops requesting the file, then deletes the
     * archive and keeps the unpacked .dfu file.
     */
    @Override
    public void downloadAndUncompressSuccess(Context context) {
        Log.i(TAG, "downloadAndUncompressSuccess");
        if (context == null) {
            Log.e(TAG, "error, context is null");
            return;
        }

        SharedPrefUtil.writeBoolean(context, SHARED_PREF_NAME,
                KEY_HELMET_UPGRADE_FLAG, false);
        deleteCompressFile(context);
    }

    /**
     * The parameter carries the helmet type. The path is empty for an unknown type, or when the
     * file has not been unpacked yet.
     */
    @Override
    public String getComponentFilePath(Context context, int helmetType) {
        String path = EMPTY_STRING;

        switch (helmetType) {
            case HELMET_TYPE_BESS: {
                path = getFilePath(context, FILE_NAME_BESS);
                break;
            }
            case HELMET_TYPE_HALLIDAY: {
                path = getFilePath(context, FILE_NAME_HALLIDAY);
                break;
            }
            default: {
                Log.w(TAG, "getComponentFilePath, helmetType unknown");
                break;
            }
        }
        return path;
    }

    @Override
    public String getCompressedFilePath(Context context) {
        return getFilePath(context, ZIP_FILE_NAME);
    }

    /**
     * Uses the stored helmet type, not a parameter, and unlike checkUpdate it neither checks nor
     * records the access interval. It probes the length of the reply's download URL: a negative
     * length fails, and zero is accepted. The result carries the tag "helmet_upgrade_file", which
     * ComponentManagerHelper maps back to this manager.
     */
    @Override
    public DownloadFileInfo getDownloadFileInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConfigServerInfo info =
                ConfigServerDownloader.getInfoFromServer(getConfigServerUrl(context, getHelmetType()),
                        isUpgradeConfigPublished());
        if (info == null) {
            Log.w(TAG, "Access component info failed, return.");
            return null;
        }

        long contentSize = HttpsDownloader.getUrlContentLength(info.getDownloadUrl());
        Log.i(TAG, "content size " + contentSize);
        if (contentSize < 0) {
            Log.w(TAG, "content size error, return.");
            return null;
        }

        return new DownloadFileInfo(TASK_TAG_HELMET_UPGRADE_FILE, info, contentSize);
    }

    public int getHelmetType() {
        return mHelmetType;
    }

    /**
     * The application's internal files directory, where both the archive and the unpacked files
     * are kept.
     */
    @Override
    public String getSaveDir(Context context) {
        if (context == null) {
            return EMPTY_STRING;
        }
        Context applicationContext = context.getApplicationContext();
        String saveDir = applicationContext.getFilesDir().getAbsolutePath();
        return saveDir;
    }

    /**
     * ConfigRequestTask skips the headset request while this type equals -1, so it has to be set
     * before that task runs.
     */
    public void setHelmetType(int helmetType) {
        mHelmetType = helmetType;
    }

    // Holder of the lazily created singleton instance.
    private static class Instance {
        /**
         * Class initialisation of the holder runs once, so exactly one instance is built.
         */
        private static final HelmetUpgradeFileManager INSTANCE = new HelmetUpgradeFileManager();
    }
}
