/*
 * Runnable that keeps the cached thermal config current by driving ThermalConfigDownloader. When
 * the stored content or version is unusable, it fetches the server info and downloads at once,
 * ignoring the access interval. Otherwise it contacts the server only once the interval has
 * passed, and downloads only when a newer version exists. Because it shares preference keys with
 * the downloader, a successful check or download restarts the interval for later runs.
 */
package com.huawei.vrinstaller.task.thermalconfig;

import android.content.Context;
import android.util.Log;

import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.task.configrequest.ConfigServerInfo;

/**
 * thermal config update task
 *
 */
public class ThermalConfigUpdateTask implements Runnable {
    private static final String TAG = "VRInstaller_ThermalConfigUpdateTask";

    /**
     * Must match the names in ThermalConfigDownloader, which reads and writes the same entries.
     */
    private static final String APP_SHARED_PREF_NAME = "com.huawei.vrinstaller_preferences";

    private static final String SHARED_PREF_CONTENT_KEY = "vr_thermal_config_content";

    private static final String SHARED_PREF_VERSION_KEY = "vr_thermal_config_version";

    private static final String SHARED_PREF_ACCESS_THERMAL_CONFIG_SERVER_TIME = "access_thermal_config_server_time";

    private Context mContext;

    public ThermalConfigUpdateTask(Context context) {
        mContext = context;
    }

    /**
     * Returns true when the cached JSON fails ThermalUtil.isThermalConfigValid or the cached
     * version does not parse as an int, for example on a first run with nothing stored.
     */
    private boolean checkIfNeedInitThermalConfig(Context context) {
        String vrThermalConfig = SharedPrefUtil.getString(context, APP_SHARED_PREF_NAME,
                SHARED_PREF_CONTENT_KEY);
        if (!ThermalUtil.isThermalConfigValid(vrThermalConfig)) {
            Log.w(TAG, "checkIfNeedInitThermalConfig, thermal config content is invalid");
            return true;
        }

        String localThermalConfigVersion = SharedPrefUtil.getString(context,
                APP_SHARED_PREF_NAME, SHARED_PREF_VERSION_KEY);
        try {
            Integer.parseInt(localThermalConfigVersion);
        } catch (NumberFormatException e) {
            Log.w(TAG, "checkIfNeedInitThermalConfig, thermal config version is not int type");
            return true;
        }

        return false;
    }

    private void tryToRefreshThermalConfig(Context context, ConfigServerInfo thermalConfigInfo) {
        ThermalConfigDownloader.requestThermalConfig(context, thermalConfigInfo);
    }

    private void updateThermalConfig(Context context) {
        if (context == null) {
            Log.w(TAG, "context is null");
            return;
        }

        if (checkIfNeedInitThermalConfig(context)) {
            Log.i(TAG, "need access config server to init thermal config");
            // Skips the interval check so a broken cache is repaired right away; a null info is
            // passed on unchanged, and requestThermalConfig returns early on it.
            tryToRefreshThermalConfig(context, ThermalConfigDownloader.requestThermalConfigInfo(context));
            return;
        }

        if (ThermalConfigDownloader.isAllowToAccessThermalConfigServer(context)) {
            ConfigServerInfo thermalConfigInfo = ThermalConfigDownloader.requestThermalConfigInfo(context);
            if (ThermalConfigDownloader.isThermalConfigNewVersionAvailable(context, thermalConfigInfo)) {
                Log.i(TAG, "request thermal config server success, and new config version available");
                tryToRefreshThermalConfig(context, thermalConfigInfo);
            } else if (thermalConfigInfo != null) {
                Log.i(TAG, "request thermal config server success, but no new config version");
                SharedPrefUtil.writeLong(context, APP_SHARED_PREF_NAME,
                        SHARED_PREF_ACCESS_THERMAL_CONFIG_SERVER_TIME, System.currentTimeMillis());
            } else {
                Log.w(TAG, "isAllowToAccessThermalConfigServer, else case");
            }
        } else {
            Log.i(TAG, "checkIfNeedInitThermalConfig, else case");
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "enter run");
        updateThermalConfig(mContext);
    }

}
