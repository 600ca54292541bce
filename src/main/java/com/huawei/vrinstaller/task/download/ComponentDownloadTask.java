/*
 * Runs a component download on an AsyncTask. doInBackground takes a tag string, finds its
 * ComponentManager, and passes that manager's file info and save directory to HttpsDownloader with
 * an internal listener. The listener publishes progress and records the outcome in
 * mDownloadStatus, which doInBackground returns after downloadFile returns. onPostExecute turns
 * that status into callbacks on the caller's listener, and onCancelled reports a network failure
 * instead. The context is held weakly, so a collected context makes the task fail.
 */
package com.huawei.vrinstaller.task.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.DownloadConstants;
import com.huawei.vrinstaller.listener.DownloadListener;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.componentmanager.ComponentManager;
import com.huawei.vrinstaller.task.componentmanager.ComponentManagerHelper;
import com.huawei.vrinstaller.task.configrequest.DownloadFileInfo;
import com.huawei.vrinstaller.task.configrequest.HttpsDownloader;

import java.lang.ref.WeakReference;

/**
 * Downloads a component file in the background and reports the result to a listener.
 */
public class ComponentDownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "VRInstaller_ComponentDownloadTask_";

    private static final int DOWNLOAD_SUCCESS = 0;

    private static final int DOWNLOAD_FAIL = 1;

    private static final int DOWNLOAD_RETRY = 2;

    private String mTag;

    /**
     * Starts as DOWNLOAD_FAIL, so a download that never calls back is reported as a failure.
     */
    int mDownloadStatus = DOWNLOAD_FAIL;

    private DownloadListener mListener;

    private TaskTag mTaskTag;

    private WeakReference<Context> mContextReference;

    /**
     * Bridges HttpsDownloader callbacks: progress is republished through the AsyncTask, and the
     * other events only set the status that doInBackground returns.
     */
    private DownloadListener mHttpsDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadProgress(TaskTag tag, int progress) {
            publishProgress(progress);
        }

        @Override
        public void onDownloadSuccess(TaskTag tag) {
            mDownloadStatus = DOWNLOAD_SUCCESS;
        }

        @Override
        public void onDownloadFail(TaskTag tag, int errorCode) {
            mDownloadStatus = DOWNLOAD_FAIL;
        }

        @Override
        public void onDownloadRetry(TaskTag tag) {
            mDownloadStatus = DOWNLOAD_RETRY;
        }
    };

    /**
     * If any argument is null, every field stays null. The task then fails in doInBackground, and
     * no listener callbacks are made.
     */
    public ComponentDownloadTask(Context context, TaskTag tag, DownloadListener listener) {
        if (context == null || tag == null || listener == null) {
            // ignore
        } else {
            mContextReference = new WeakReference<>(context);
            mTaskTag = tag;
            mListener = listener;
            mTag = TAG + tag.getTag();
        }
    }

    @Override
    protected Integer doInBackground(String... tag) {
        if (tag == null) {
            Log.w(TAG, "task key is null");
        } else {
            Log.i(TAG, "start task " + tag[0]);
            ComponentManager manager = ComponentManagerHelper.getComponentManagerByTag(tag[0]);
            if (manager == null) {
                Log.w(TAG, "task key error: " + tag[0]);
            } else {
                Context context = mContextReference == null ? null : mContextReference.get();
                if (context == null) {
                    return DOWNLOAD_FAIL;
                }

                DownloadFileInfo fileInfo = manager.getDownloadFileInfo(context);
                if (fileInfo == null) {
                    Log.w(TAG, "get download file info failed.");
                    return DOWNLOAD_FAIL;
                } else {
                    String saveDir = manager.getSaveDir(context);
                    HttpsDownloader.downloadFile(fileInfo, saveDir, mHttpsDownloadListener);
                    return mDownloadStatus;
                }
            }
        }

        return DOWNLOAD_FAIL;
    }

    @Override
    protected void onCancelled() {
        Log.i(mTag, "enter onCancelled");
        super.onCancelled();
        if (mListener != null) {
            // A cancelled task reports a network failure, because onPostExecute is not called
            // after cancel.
            mListener.onDownloadFail(mTaskTag, DownloadConstants.DOWNLOAD_FAIL_NETWORK_REASON);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        Log.i(mTag, "enter onPostExecute");
        if (status == null) {
            Log.w(mTag, "status is null");
            return;
        } else {
            super.onPostExecute(status);
        }

        if (mListener == null) {
            Log.w(mTag, "mListener is null");
            return;
        }

        switch (status) {
            case DOWNLOAD_SUCCESS:
                // Full progress is sent before success, so listeners see a final PROGRESS_MAX even
                // if the last published value was lower.
                mListener.onDownloadProgress(mTaskTag, DownloadConstants.PROGRESS_MAX);
                mListener.onDownloadSuccess(mTaskTag);
                break;
            case DOWNLOAD_FAIL:
                // A finished but failed download is an other failure, unlike a cancellation.
                mListener.onDownloadFail(mTaskTag, DownloadConstants.DOWNLOAD_FAIL_OTHER);
                break;
            case DOWNLOAD_RETRY:
                mListener.onDownloadRetry(mTaskTag);
                break;
            // Unknown status codes are logged and produce no callback.
            default:
                Log.w(mTag, "onPostExecute, switch default case");
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Every update is forwarded to the listener; only exact multiples of PROGRESS_INTERVAL are
        // logged.
        int progress = values[0];
        if (progress % DownloadConstants.PROGRESS_INTERVAL == 0) {
            Log.i(mTag, "progress = " + progress);
        }

        if (mListener != null) {
            mListener.onDownloadProgress(mTaskTag, progress);
        }
    }
}
