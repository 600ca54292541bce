/*
 * Routes the messages that the request tasks and the bound service post to this handler into the
 * matching InstallActivity method, chosen by msg.what. The activity is held only through a weak
 * reference, so a message still queued after the activity is gone is dropped instead of touching a
 * dead screen. msg.obj carries the payload (a TaskTag, DownloadPkgInfo or DownloadFileInfo), and
 * each activity method checks its type itself. msg.arg1 carries a progress percent or a result
 * code.
 */
package com.huawei.vrinstaller.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.MsgConstants;

import java.lang.ref.WeakReference;

/**
 * activity main handler
 */
class ActivityMainHandler extends Handler
{
    private static final String TAG = "VRInstaller_InstallActivity";

    /**
     * Weak so that queued messages do not keep a finished InstallActivity reachable; get() returns
     * null once it has been collected.
     */
    private WeakReference<InstallActivity> mActivity;

    ActivityMainHandler(InstallActivity activity)
    {
        // Handler's no-argument constructor binds to the looper of the creating thread; the
        // activity builds this in a field initializer, so messages run on that thread.
        mActivity = new WeakReference<InstallActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        // A collected activity means the screen is gone, so every message type is ignored from
        // then on.
        InstallActivity activity = mActivity.get();
        if (activity == null)
        {
            return;
        }

        switch (msg.what)
        {
            case MsgConstants.MSG_START_TO_REQUEST_SERVER:
                activity.handleStartToRequestServer();
                break;

            case MsgConstants.MSG_PKGINFO_AVAILABLE:
                activity.handlePkgInfoAvailable(msg.obj);
                break;

            case MsgConstants.MSG_POSTPROCESS_AFTER_OBTAIN_PKGINFOS:
                activity.postProcessAfterObtainPkgInfos();
                break;

            case MsgConstants.MSG_NOT_OBTAIN_ANY_PKGINFO:
                activity.handleNotObtainAnyPkgInfo();
                break;

            case MsgConstants.MSG_DOWNLOAD_INFO_AVAILABLE:
                activity.handleDownloadInfoAvailable(msg.obj);
                break;

            // All four config failures get the same handling; only a saved config means success.
            case MsgConstants.MSG_GET_CONFIG_FAIL:
                activity.handleRequestConfigFail();
                break;

            case MsgConstants.MSG_SAVE_CONFIG_SUCCESS:
                activity.handleRequestConfigSuccess();
                break;

            case MsgConstants.MSG_DOWNLOAD_CONFIG_FILE_FAIL:
                activity.handleRequestConfigFail();
                break;

            case MsgConstants.MSG_GENERATE_FINAL_CONFIG_FAIL:
                activity.handleRequestConfigFail();
                break;

            case MsgConstants.MSG_SAVE_CONFIG_FAIL:
                activity.handleRequestConfigFail();
                break;

            case MsgConstants.MSG_DOWNLOADING:
                // arg1 is the percent; for a download or install failure it is the result code.
                activity.handleDownloading(msg.obj, msg.arg1);
                break;

            case MsgConstants.MSG_DOWNLOAD_FAIL:
                // The activity is passed again as the Context used for the failure toasts.
                activity.handleDownloadFail(activity, msg.obj, msg.arg1);
                break;

            case MsgConstants.MSG_INSTALL_SUCCESS:
                activity.handleInstallSuccess(msg.obj);
                break;

            case MsgConstants.MSG_INSTALL_FAIL:
                activity.handleInstallFail(activity, msg.obj, msg.arg1);
                break;

            case MsgConstants.MSG_UNCOMPRESS_SUCCESS:
                activity.handleUncompressSuccess(msg.obj);
                break;

            case MsgConstants.MSG_UNCOMPRESS_FAIL:
                activity.handleUncompressFail(msg.obj);
                break;

            case MsgConstants.MSG_DOWNLOAD_IF_CONTINUE:
                // Either shows the mobile-data dialog now or, when the app is in the background,
                // leaves a flag that onResume acts on.
                activity.handleIfContinueTasks(activity);
                break;

            case MsgConstants.MSG_DOWNLOAD_CONTINUE:
                activity.continueTasks(activity);
                break;

            default:
                // Unknown codes are only logged, so an unexpected message leaves the screen state
                // unchanged.
                Log.w(TAG, "enter default branch");
                break;
        }
    }
}
