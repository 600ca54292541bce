package com.huawei.vrinstaller.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * activity main handler
 */
class ActivityMainHandler extends Handler
{
    private static final String TAG = "VRInstaller_InstallActivity";

    /**
     * Weak, so pending messages do not hold a finished activity; messages arriving after it is
     * collected are dropped.
     */
    private WeakReference<InstallActivity> mActivity;

    ActivityMainHandler(InstallActivity activity)
    {
        mActivity = new WeakReference<InstallActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        InstallActivity activity = mActivity.get();
        if (activity == null)
        {
            return;
        }

        switch (msg.what)
        {
            // What codes mean: 0 start request, 1x config result, 2x package info, 3x download, 4x
            // install, 5x uncompress.
            case 0:
                activity.handleStartToRequestServer();
                break;

            case 20:
                activity.handlePkgInfoAvailable(msg.obj);
                break;

            case 21:
                activity.postProcessAfterObtainPkgInfos();
                break;

            case 22:
                activity.handleNotObtainAnyPkgInfo();
                break;

            case 23:
                activity.handleDownloadInfoAvailable(msg.obj);
                break;

            // Codes 10, 11, 12 and 14 all get the same config failure handling; only 13 means
            // success.
            case 10:
                activity.handleRequestConfigFail();
                break;

            case 13:
                activity.handleRequestConfigSuccess();
                break;

            case 11:
                activity.handleRequestConfigFail();
                break;

            case 12:
                activity.handleRequestConfigFail();
                break;

            case 14:
                activity.handleRequestConfigFail();
                break;

            case 31:
                // arg1 is the percent; for 30 and 41 it is the failure result code.
                activity.handleDownloading(msg.obj, msg.arg1);
                break;

            case 30:
                activity.handleDownloadFail(activity, msg.obj, msg.arg1);
                break;

            case 40:
                activity.handleInstallSuccess(msg.obj);
                break;

            case 41:
                activity.handleInstallFail(activity, msg.obj, msg.arg1);
                break;

            case 50:
                activity.handleUncompressSuccess(msg.obj);
                break;

            case 51:
                activity.handleUncompressFail(msg.obj);
                break;

            case 32:
                activity.handleIfContinueTasks(activity);
                break;

            case 33:
                activity.continueTasks(activity);
                break;

            default:
                Log.w(TAG, "enter default branch");
                break;
        }
    }
}
