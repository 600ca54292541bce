/*
 * Runs on its own thread to fetch the VR app list config and, when needed, the headset upgrade
 * file info, and reports to the caller's Handler. run calls requestApkList, then
 * requestComponents, then sendMessage. mMessageWhat starts as the success code, each step does
 * nothing once an earlier step has set a failure code, and the final message carries whichever
 * code was left. A successful headset lookup posts its DownloadFileInfo separately, before the
 * final message.
 */
package com.huawei.vrinstaller.task.configrequest;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.task.componentmanager.HelmetUpgradeFileManager;

import java.util.Map;

/**
 * ConfigRequestTask is used to request APK list and component files from server, and send results to callers.
 *
 */
public class ConfigRequestTask extends Thread {
    private static final String TAG = "VRInstaller_ConfigRequestTask";
    /**
     * Values the handler receives as what. Code 23 comes with a DownloadFileInfo as obj, and the
     * other codes come with no object.
     */
    private static final int MESSAGE_APP_UPDATE_FAIL_ACCESS_SERVER_FAIL = 10;
    private static final int MESSAGE_APP_UPDATE_FAIL_EMPTY_CONFIG_FILE_CONTENT = 11;
    private static final int MESSAGE_APP_UPDATE_FAIL_EMPTY_FINAL_CONFIG_FILE_CONTENT = 12;
    private static final int MESSAGE_SUCCESS = 13;
    private static final int MESSAGE_APP_UPDATE_FAIL_WRITE_CONFIG_TO_FILE_FAIL = 14;
    private static final int MESSAGE_GET_SERVER_INFO_SUCCESS = 23;
    private static final int HELMET_TYPE_UNKNOWN = -1;
    private static final String DEFAULT_SHARED_PREF_NAME = "com.huawei.vrinstaller_preferences";
    private static final String KEY_STRING_HELMET_UPGRADE_FLAG = "helmet_upgrade_flag";
    private static final String KEY_STRING_VR_APK_LIST = "VRInstaller_VRApkList";

    private Handler mHandler;
    private Context mContext;
    /**
     * Only this thread writes it during run, so the handler sees it only through the final
     * message.
     */
    private int mMessageWhat = MESSAGE_SUCCESS;

    public ConfigRequestTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Goes from the server info map to the config file content, then to the final content derived
     * from both, then stores it under the app list key. Each empty result sets its own failure
     * code, and a failed store sets code 14.
     */
    private void requestApkList() {
        Log.i(TAG, "requestApkList start.");
        if (MESSAGE_SUCCESS != mMessageWhat) {
            Log.w(TAG, "requestApkList abandon, request failed just now.");
            return;
        }

        Map<String, String> configFileInfoMap =
                ConfigServerDownloader.getInfoFromServerInMapFormat(ConfigServerDownloader.getConfigServerUrl(mContext),
                        ConfigHelper.isConfigPublished());
        if (configFileInfoMap == null || configFileInfoMap.isEmpty()) {
            mMessageWhat = MESSAGE_APP_UPDATE_FAIL_ACCESS_SERVER_FAIL;
            Log.w(TAG, "configFileInfoMap is invalid");
            return;
        }

        String configFileContent = ConfigServerDownloader.getConfigFileContent(mContext, configFileInfoMap);
        if (configFileContent == null || configFileContent.isEmpty()) {
            mMessageWhat = MESSAGE_APP_UPDATE_FAIL_EMPTY_CONFIG_FILE_CONTENT;
            Log.w(TAG, "configFileContent is invalid");
            return;
        }

        String finalConfigContent =
                ConfigServerDownloader.generateFinalConfigContent(mContext, configFileInfoMap, configFileContent);
        if (finalConfigContent == null || finalConfigContent.isEmpty()) {
            mMessageWhat = MESSAGE_APP_UPDATE_FAIL_EMPTY_FINAL_CONFIG_FILE_CONTENT;
            Log.w(TAG, "finalConfigContent is invalid");
            return;
        }

        if (!SettingsRecorder.setStringValue(mContext, KEY_STRING_VR_APK_LIST, finalConfigContent)) {
            mMessageWhat = MESSAGE_APP_UPDATE_FAIL_WRITE_CONFIG_TO_FILE_FAIL;
        }
    }

    private void requestComponents() {
        requestHeadsetUpdateFile();
    }

    /**
     * Returns without changing the code when the upgrade flag is false, which
     * HelmetUpgradeFileManager sets after a successful unpack, or when the helmet type is -1. Only
     * a failed lookup sets the access failure code, which the final message then reports.
     */
    private void requestHeadsetUpdateFile() {
        Log.i(TAG, "requestHeadsetUpdateFile start.");
        if (MESSAGE_SUCCESS != mMessageWhat) {
            Log.w(TAG, "requestHeadsetUpdateFile abandon, request failed just now.");
            return;
        }

        if (!SharedPrefUtil.getBoolean(mContext, DEFAULT_SHARED_PREF_NAME,
                KEY_STRING_HELMET_UPGRADE_FLAG)) {
            Log.i(TAG, "don't need update helmet version.");
            return;
        }

        if (HelmetUpgradeFileManager.getInstance().getHelmetType() ==
                HELMET_TYPE_UNKNOWN) {
            Log.w(TAG, "helmet type unknown, not support request from server");
            return;
        }

        DownloadFileInfo downloadFileInfo = HelmetUpgradeFileManager.getInstance().getDownloadFileInfo(mContext);
        if (downloadFileInfo == null) {
            mMessageWhat = MESSAGE_APP_UPDATE_FAIL_ACCESS_SERVER_FAIL;
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_SERVER_INFO_SUCCESS, downloadFileInfo));
    }

    private void sendMessage() {
        mHandler.sendMessage(mHandler.obtainMessage(mMessageWhat));
    }

    /**
     * With no handler, nothing is requested and no message is sent.
     */
    @Override
    public void run() {
        Log.i(TAG, "start to get config from config server");
        if (mHandler == null) {
            Log.w(TAG, "mHandler is null");
            return;
        }
        requestApkList();
        requestComponents();
        sendMessage();
    }
}
