/*
 * Runs a bound Android service that downloads a set of apk and component packages, then installs
 * apks one at a time or uncompresses components one at a time, and reports progress and results to
 * a UI Handler. startTasks stores the tag-to-name map and the context, then launches one download
 * task per entry on a fixed thread pool. Listener callbacks keep per-tag state maps up to date:
 * the running task, failure flags and the retry count. A finished apk download is queued for
 * install and a finished component download is queued for uncompress. The head of each queue runs,
 * and when it ends it is polled and the next head is started. A connectivity receiver pauses or
 * resumes downloads as the network changes, and install results arrive as start intents carrying
 * ACTION_INSTALL_FINISH.
 */
package com.huawei.vrinstaller.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.huawei.vrinstaller.common.constants.DownloadConstants;
import com.huawei.vrinstaller.common.constants.InstallConstants;
import com.huawei.vrinstaller.common.constants.MsgConstants;
import com.huawei.vrinstaller.common.constants.NetworkConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.NetworkUtil;
import com.huawei.vrinstaller.listener.DownloadAndInstallListener;
import com.huawei.vrinstaller.listener.DownloadListener;
import com.huawei.vrinstaller.listener.UncompressListener;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.componentmanager.ComponentManager;
import com.huawei.vrinstaller.task.componentmanager.ComponentManagerHelper;
import com.huawei.vrinstaller.task.download.ComponentDownloadTask;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;
import com.huawei.vrinstaller.task.download.DownloadTask;
import com.huawei.vrinstaller.task.install.InstallTask;
import com.huawei.vrinstaller.task.uncompress.UncompressTask;
import com.huawei.vrservice.manager.VRThreadPoolManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only the install queue (under LOCK) and the uncompress queue (under UNCOMPRESS_LOCK) are
 * accessed inside synchronized blocks; the per-tag maps are read and written without a lock.
 */
public class MainService extends Service {
    private static final String TAG = "VRInstaller_MainService";

    /**
     * After an offer, a queue size equal to this value means nothing was queued before, so the new
     * entry starts at once instead of waiting for the running one.
     */
    private static final int TASK_ONLY_ONE = 1;

    /**
     * Guards mInstallQueue in processInstallNotify and startNextInstallTask.
     */
    private static final Object LOCK = new Object();
    /**
     * Guards mUncompressQueue; Java monitors are reentrant, so the nested acquisitions from the
     * download-success callback into startUncompress, and from startUncompress into the fail path,
     * do not block.
     */
    static final Object UNCOMPRESS_LOCK = new Object();

    private static final int DEFAULT_LIST_SIZE = 20;

    /**
     * Delay before resuming downloads after switching from mobile data to wifi.
     */
    private static final int DELAY_3000_MS = 3000;

    /**
     * Caps how many download tasks run at once; further executeOnExecutor calls wait in the pool's
     * queue until a thread is free.
     */
    private static final ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(
            DownloadConstants.MAX_CONCURRENT_DOWNLOAD_TASK_NUM);

    /**
     * Stays null until setHandler; every message send checks for null, so messages are dropped
     * before then.
     */
    Handler mHandler;

    /**
     * Holds the same map object that was passed to startTasks; continueTask looks up a tag's name
     * here to restart it, and continueAllTasks walks its keys.
     */
    private HashMap<TaskTag, String> mTaskNameList; // used to store the task names to init

    /**
     * A non-null value is the task currently running for the tag; a null value means that task
     * stopped after a download, install or uncompress failure and may be restarted by
     * continueTask.
     */
    private HashMap<TaskTag, AsyncTask> mTaskList = new HashMap<>(DEFAULT_LIST_SIZE);

    /**
     * True while the tag's last download, install or uncompress attempt failed; read by
     * continueTask to decide whether to restart it.
     */
    private HashMap<TaskTag, Boolean> mIsDownloadFailList = new HashMap<>(DEFAULT_LIST_SIZE);

    /**
     * Apk-only flag set when installation fails; processInstallSuccess only updates tags that
     * already have an entry.
     */
    private HashMap<TaskTag, Boolean> mIsInstallFailList = new HashMap<>(DEFAULT_LIST_SIZE);

    /**
     * Component-only flag set when uncompressing fails.
     */
    private HashMap<TaskTag, Boolean> mIsUncompressFailList = new HashMap<>(DEFAULT_LIST_SIZE);

    /**
     * Number of automatic retries already used per tag, compared with MAX_DOWNLOAD_RETRY_TIME in
     * processDownloadRetry.
     */
    private HashMap<TaskTag, Integer> mDownloadRetryTimeList = new HashMap<>(DEFAULT_LIST_SIZE);

    /**
     * The head is the install currently running; it stays in the queue until startNextInstallTask
     * polls it after that install ends.
     */
    private Queue<Pair<TaskTag, DownloadPkgInfo>> mInstallQueue = new LinkedList<>();

    /**
     * The head is the uncompress currently running; it is removed only by startNextUncompress.
     */
    private Queue<TaskTag> mUncompressQueue = new LinkedList<>();

    private Context mContext;

    /**
     * Set only by startTasks; until then, network changes and install-finish intents are ignored.
     */
    private boolean mIsTaskStart = false;

    /**
     * The first pause request consumes this flag, and tasks are cancelled then only if the reason
     * is NO_NETWORK; after that, every pause request cancels the running tasks.
     */
    private boolean mNeedPauseTask = true;

    // record network state before network changes
    private int mPreviousNetState;

    // record current network state
    private int mCurrentNetState;

    /**
     * Keeps registration and unregistration to one call each, so unregisterReceiver is never
     * called on a receiver that is not registered.
     */
    private boolean mReceiverRegistered = false;

    // record the time stamp when tasks start; install finish messages committed before it are ignored
    private long mStartTaskTime;

    /**
     * Callbacks for apk download tasks and install tasks; handleInstallFinish and
     * responseToNetworkChange also call it directly.
     */
    private DownloadAndInstallListener mListener = new DownloadAndInstallListener() {
        @Override
        public void onDownloadFail(TaskTag tag, int reason) {
            // Passing 0 resets the retry count and marks the task as stopped before the UI is
            // told.
            processDownloadFail(tag, 0);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_FAIL, tag);
                msg.arg1 = reason;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadProgress(TaskTag tag, int progress) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOADING, tag);
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadRetry(TaskTag tag) {
            processDownloadRetry(tag);
        }

        @Override
        public void onDownloadSuccess(TaskTag tag) {
            processDownloadSuccess(tag);
        }

        @Override
        public void onInstallFail(TaskTag tag, int reason) {
            processInstallFail(tag);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_INSTALL_FAIL, tag);
                msg.arg1 = reason;
                mHandler.sendMessage(msg);
            }

            // The queue advances on failure as well, so one failed install does not block the apks
            // queued behind it.
            startNextInstallTask();
        }

        @Override
        public void onInstallSuccess(TaskTag tag) {
            processInstallSuccess(tag);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_INSTALL_SUCCESS, tag);
                mHandler.sendMessage(msg);
            }

            // Polls the finished head and starts the next queued install, if any.
            startNextInstallTask();
        }

        @Override
        public void onAllDownloadsPause(int reason) {
            processPauseAllDownloads(reason);
        }

        @Override
        public void onInstallNotify(TaskTag tag, DownloadPkgInfo pkgInfo) {
            processInstallNotify(tag, pkgInfo);
        }
    };

    /**
     * Callbacks for component download tasks; there is no install step, and a successful download
     * is handed to the uncompress queue instead.
     */
    private DownloadListener mComponentDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadFail(TaskTag tag, int reason) {
            processDownloadFail(tag, 0);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_FAIL, tag);
                msg.arg1 = reason;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadProgress(TaskTag tag, int progress) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOADING, tag);
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadRetry(TaskTag tag) {
            processDownloadRetry(tag);
        }

        @Override
        public void onDownloadSuccess(TaskTag tag) {
            processDownloadSuccess(tag);
            // startUncompress takes this lock again; that works because monitors are reentrant.
            synchronized (UNCOMPRESS_LOCK) {
                mComponentUncompressListener.onUncompressNotify(tag);
            }
        }
    };

    /**
     * Both outcomes end with startNextUncompress, which removes the finished head and starts the
     * next queued component.
     */
    UncompressListener mComponentUncompressListener = new UncompressListener() {
        @Override
        public void onUncompressFail(TaskTag tag, String failReason) {
            Log.w(TAG, "uncompress failed, tag: " + tag + ", reason: " + failReason);
            processUncompressFail(tag);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_UNCOMPRESS_FAIL, tag);
                mHandler.sendMessage(msg);
            }

            startNextUncompress();
        }

        @Override
        public void onUncompressSuccess(TaskTag tag) {
            processUncompressSuccess(tag);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_UNCOMPRESS_SUCCESS, tag);
                mHandler.sendMessage(msg);
            }

            startNextUncompress();
        }

        @Override
        public void onUncompressNotify(TaskTag tag) {
            startUncompress(tag);
        }
    };

    /**
     * Listens only for connectivity changes and forwards them to handleNetworkChange.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "enter onReceive");

            // parameters check
            if (context == null || intent == null) {
                Log.w(TAG, "params invalid");
                return;
            }

            String action = intent.getAction();
            Log.i(TAG, "receive action : " + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // network state changes
                handleNetworkChange(context);
            }
        }
    };

    /**
     * Restarts one tag only when its entry in mTaskList is null or missing and a failure flag is
     * set. The restart creates a fresh task with the stored name through startNewDownloadTask.
     */
    private void continueTask(Context context, TaskTag tag) {
        Log.i(TAG, "enter continueTask, tag = " + tag);

        if (context == null || tag == null) {
            Log.w(TAG, "params invalid");
            return;
        }

        // only a task that is not running and has failed to download, install or uncompress
        // is restarted
        if (mTaskList.get(tag) == null) {
            // A missing entry counts as not failed, which avoids unboxing a null Boolean.
            boolean isDownloadFail = mIsDownloadFailList.get(tag) == null ? false :
                    mIsDownloadFailList.get(tag);
            boolean shouldStartTask = false;
            if (tag.getTaskType() == TaskTag.TASK_TYPE_APK) {
                boolean isInstallFail =
                        mIsInstallFailList.get(tag) == null ? false : mIsInstallFailList.get(tag);
                Log.i(TAG,
                        "tag = " + tag + ", isDownloadFail = " + isDownloadFail + ", isInstallFail "
                                + "= " + isInstallFail);

                shouldStartTask = isDownloadFail || isInstallFail;
            } else if (TaskTag.TASK_TYPE_COMPONENT == tag.getTaskType()) {
                boolean isUncompressFail = mIsUncompressFailList.get(tag) == null ? false :
                        mIsUncompressFailList.get(tag);
                Log.i(TAG, "tag = " + tag + ", isDownloadFail = " + isDownloadFail
                        + ", isUncompressFail = " + isUncompressFail);

                shouldStartTask = isDownloadFail || isUncompressFail;
            } else {
                Log.w(TAG, "wrong task tag type: " + tag.getTaskType());
            }

            if (shouldStartTask) {
                // The map is null until startTasks has run, so nothing can be restarted before
                // then.
                if (mTaskNameList == null) {
                    return;
                }

                String name = mTaskNameList.get(tag);
                if (name != null) {
                    startNewDownloadTask(context, tag, name);
                }
            }
        }
    }

    private void handleInstallFinish(Intent intent) {
        // Install results that arrive before any startTasks call belong to no known session.
        if (false == mIsTaskStart) {
            Log.i(TAG, "cur install not started, ignore message of pre install");
            return;
        }

        // An intent stamped before this session's start time is left over from an earlier session,
        // for example a session started at time 1000 ignores an intent stamped 900.
        if (intent.getLongExtra(InstallConstants.INTENT_INSTALL_EXTRA_TIME,
                InstallConstants.INTENT_INSTALL_EXTRA_TIME_DEFAULT) < mStartTaskTime) {
            Log.i(TAG, "cur install started, ignore message of pre install");
            return;
        }

        String apkPlusVersionName = intent.getStringExtra(InstallConstants.INTENT_INSTALL_EXTRA_PKGNAME);
        String taskTagString = intent.getStringExtra(InstallConstants.INTENT_INSTALL_EXTRA_TASK_TAG);
        // Install results only come from apk tasks, so the tag is always rebuilt as an apk task.
        TaskTag tag = new TaskTag(TaskTag.TASK_TYPE_APK, taskTagString);
        // A missing status extra defaults to STATUS_FAILURE, so an intent without it is treated as
        // a failed install.
        int statusCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The tag is already built above but is not used until these extras pass the check.
        if (apkPlusVersionName == null || TextUtils.isEmpty(taskTagString)) {
            Log.w(TAG, "apkPlusVersionName or taskTag is invalid");
            return;
        }

        String extraStatus = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG,
                "handle install process finish: tag = " + tag + ", apkPlusVersionName = "
                        + apkPlusVersionName + ", " + "statusCode = " + statusCode + ", "
                        + "extraStatus = " + extraStatus);

        // delete the file
        FileHelper.deleteApk(apkPlusVersionName, FileHelper.getDownloadPath(mContext));

        // notify user the final status
        if (statusCode == PackageInstaller.STATUS_SUCCESS) {
            // Marks the install flag false, notifies the UI and starts the next queued install.
            mListener.onInstallSuccess(tag);
        } else {
            // Resets the UI progress to 0 before reporting failure; onInstallFail then marks the
            // tag for a full re-download and advances the install queue.
            mListener.onDownloadProgress(tag, 0);
            mListener.onInstallFail(tag, InstallConstants.INSTALL_FAIL);
        }
    }

    // handle the case where network state changes
    final void handleNetworkChange(Context context) {
        Log.i(TAG, "handle network change");
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            Log.w(TAG, "connManager is null");
            return;
        }

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // Saves the old state before responseToNetworkChange overwrites mCurrentNetState, so the
        // wifi branch can tell which state it came from.
        mPreviousNetState = mCurrentNetState;
        // A null or unavailable network counts as no network; any connected type other than wifi
        // counts as mobile data.
        if (netInfo == null || !netInfo.isAvailable()) {
            responseToNetworkChange(NetworkConstants.NO_NETWORK);
        } else {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                responseToNetworkChange(NetworkConstants.WIFI_NETWORK);
            } else {
                responseToNetworkChange(NetworkConstants.DATA_NETWORK);
            }
        }
    }

    /**
     * handle logic when one task fails to download
     *
     * @param tag tag of the task
     * @param retryTime retry time of current task
     */
    final void processDownloadFail(TaskTag tag, int retryTime) {
        Log.i(TAG, "enter processDownloadFail, tag = " + tag);
        if (tag == null || retryTime < 0) {
            Log.w(TAG, "tag or retryTime is invalid");
            return;
        }

        // these lists should not be empty and should have this task
        if (mTaskList.size() == 0 || mTaskList.get(tag) == null) {
            Log.w(TAG, "mTaskList is invalid");
            return;
        }

        // record this task is failed to download
        mTaskList.put(tag, null);
        mIsDownloadFailList.put(tag, true);
        mDownloadRetryTimeList.put(tag, retryTime);
    }

    /**
     * handle logic when starting to retry
     *
     * @param tag tag of the task which is retrying to download
     */
    final void processDownloadRetry(TaskTag tag) {
        Log.i(TAG, "enter processDownloadRetry, tag = " + tag);
        // Returns at once if no retry counts exist, which is the case before startTasks or after
        // cancelAllTasks.
        if (tag == null || mDownloadRetryTimeList.size() == 0) {
            Log.w(TAG, "params invalid");
            return;
        }

        // With a limit of N, retries numbered 1 to N each store the new count and restart the
        // download. The next retry call finds the count already at N and gives up.
        Integer retryTime = mDownloadRetryTimeList.get(tag);
        if (retryTime == null) {
            retryTime = 0;
        }

        if (retryTime < DownloadConstants.MAX_DOWNLOAD_RETRY_TIME) {
            retryTime++;
            Log.i(TAG, "tag = " + tag + ", retry time = " + retryTime);
            // re-start task
            processDownloadFail(tag, retryTime);
            // processDownloadFail just set the task to null and the fail flag to true, so
            // continueTask passes its checks and restarts the download.
            continueTask(mContext, tag);
        } else {
            Log.i(TAG, "tag = " + tag + ", retry time achieves maximum, stop retry");
            // Records a count of 0, so a later continueAllTasks begins with a full retry budget.
            processDownloadFail(tag, 0);

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_FAIL, tag);
                msg.arg1 = DownloadConstants.DOWNLOAD_FAIL_NETWORK_REASON;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * handle logic when one task finished downloading successfully
     *
     * @param tag tag of the task
     */
    final void processDownloadSuccess(TaskTag tag) {
        Log.i(TAG, "enter processDownloadSuccess, tag = " + tag);
        // Only clears the fail flag; mTaskList still holds the finished task object, so
        // continueTask will not restart this tag.
        if (tag == null || mIsDownloadFailList.size() == 0) {
            Log.w(TAG, "params invalid");
            return;
        }

        mIsDownloadFailList.put(tag, false);
    }

    /**
     * Marks the download as failed as well as the install, so continueTask downloads the apk again
     * from scratch. handleInstallFinish has already deleted the file.
     */
    final void processInstallFail(TaskTag tag) {
        Log.i(TAG, "enter processInstallFail, tag = " + tag);
        if (tag == null || mTaskList.size() == 0 || mTaskList.get(tag) == null) {
            Log.w(TAG, "params invalid");
            return;
        }

        mTaskList.put(tag, null);
        mIsDownloadFailList.put(tag, true);
        mIsInstallFailList.put(tag, true);
        mDownloadRetryTimeList.put(tag, 0);
    }

    /**
     * Appends the downloaded apk to the install queue. For example, A is offered (size 1) and
     * starts at once; B is offered (size 2) and waits; when A ends, startNextInstallTask polls A,
     * peeks B and starts it.
     */
    final void processInstallNotify(TaskTag tag, DownloadPkgInfo pkgInfo) {
        synchronized (LOCK) {
            Log.i(TAG, "enter processInstallNotify, tag = " + tag + ", pkgName = "
                    + pkgInfo.getPackageName());

            Pair<TaskTag, DownloadPkgInfo> pair = new Pair<>(tag, pkgInfo);

            boolean ret = mInstallQueue.offer(pair);
            if (!ret) {
                Log.w(TAG, "mInstallQueue offer failed");
                return;
            }

            Log.i(TAG, "mInstallQueue size is : " + mInstallQueue.size());
            // Any larger size means an earlier install is still at the head, and this one is
            // started later by startNextInstallTask.
            if (mInstallQueue.size() == TASK_ONLY_ONE) {
                Log.i(TAG, "only 1 install task, start install immediately, tag = " + tag
                        + ", pkgName = " + pkgInfo.getPackageName());
                new InstallTask(mContext, mListener, tag, pkgInfo).start();
            }
        }
    }

    final void processInstallSuccess(TaskTag tag) {
        Log.i(TAG, "enter processInstallSuccess, tag = " + tag);
        // Only tags that already have an install flag entry are updated; startNewDownloadTask
        // creates that entry for apk tasks.
        if (tag == null || mIsInstallFailList.size() == 0 || mIsInstallFailList.get(tag) == null) {
            Log.w(TAG, "params invalid");
            return;
        }

        mIsInstallFailList.put(tag, false);
    }

    /**
     * Called through onAllDownloadsPause. On the first call, only NO_NETWORK cancels tasks, and a
     * DATA_NETWORK reason does nothing. On later calls, tasks are always cancelled, and for
     * DATA_NETWORK the UI is also asked whether to continue on mobile data.
     */
    final void processPauseAllDownloads(int reason) {
        if (mNeedPauseTask) {
            if (reason == NetworkConstants.NO_NETWORK) {
                processPauseAllTasks();
            }

            mNeedPauseTask = false;
        } else {
            processPauseAllTasks();

            if (reason == NetworkConstants.DATA_NETWORK && mHandler != null) {
                Message msg = mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_IF_CONTINUE);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Cancels every running task with interruption but leaves the map entries in place, so
     * continueTask does not see them as stopped.
     */
    private void processPauseAllTasks() {
        Log.i(TAG, "enter processPauseAllTasks");

        // pause all running tasks
        for (Map.Entry<TaskTag, AsyncTask> entry : mTaskList.entrySet()) {
            if (entry.getValue() != null) {
                Log.i(TAG, "enter pauseDownload, tag = " + entry.getKey());
                entry.getValue().cancel(true);
            }
        }
    }

    /**
     * Besides marking the tag for a full re-download, tells the ComponentManager found for the tag
     * string that download and uncompress failed.
     */
    final void processUncompressFail(TaskTag tag) {
        Log.i(TAG, "enter processUncompressFail, tag = " + tag);
        if (tag == null || mTaskList.size() == 0 || mTaskList.get(tag) == null) {
            Log.w(TAG, "params invalid");
            return;
        }

        mTaskList.put(tag, null);
        mIsDownloadFailList.put(tag, true);
        mIsUncompressFailList.put(tag, true);
        mDownloadRetryTimeList.put(tag, 0);

        ComponentManager componentManager = ComponentManagerHelper.getComponentManagerByTag(
                tag.getTag());
        if (componentManager != null) {
            componentManager.downloadAndUncompressFail(mContext);
        }
    }

    /**
     * Clears the uncompress flag and reports success to the tag's ComponentManager; it does
     * nothing if the tag has no flag entry.
     */
    final void processUncompressSuccess(TaskTag tag) {
        Log.i(TAG, "enter processUncompressSuccess, tag = " + tag);
        if (tag == null || mIsUncompressFailList.size() == 0 || mIsUncompressFailList.get(tag)
                == null) {
            Log.w(TAG, "params invalid");
            return;
        }

        mIsUncompressFailList.put(tag, false);

        ComponentManager componentManager = ComponentManagerHelper.getComponentManagerByTag(
                tag.getTag());
        if (componentManager != null) {
            componentManager.downloadAndUncompressSuccess(mContext);
        }
    }

    /**
     * response different logic according to network state
     *
     * @param netType network type: 0 for no network, 1 for wifi, 2 for mobile data
     */
    private void responseToNetworkChange(int netType) {
        switch (netType) {
            case NetworkConstants.NO_NETWORK:
                Log.i(TAG, "network type : no");
                // The current state is updated before the mIsTaskStart check, so it is tracked
                // correctly even before any tasks start.
                mCurrentNetState = NetworkConstants.NO_NETWORK;

                if (mIsTaskStart == false) {
                    Log.i(TAG, "user not start tasks, ignore network state change");
                    return;
                }
                mListener.onAllDownloadsPause(NetworkConstants.NO_NETWORK);
                break;
            case NetworkConstants.WIFI_NETWORK:
                Log.i(TAG, "network type : wifi");
                mCurrentNetState = NetworkConstants.WIFI_NETWORK;

                // notify network state changed. when it finds network changes from no or mobile
                // data to wifi, restart tasks
                if (mHandler == null) {
                    Log.w(TAG, "mHandler is null");
                    return;
                }

                // Asks the UI to contact the server on any connection, whether or not tasks have
                // started.
                mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_START_TO_REQUEST_SERVER));

                if (false == mIsTaskStart) {
                    Log.i(TAG, "user not start tasks, ignore network state change");
                    return;
                }

                // auto restart tasks
                if (mPreviousNetState == NetworkConstants.NO_NETWORK) {
                    // Coming back from no network, the tasks resume immediately; a wifi-to-wifi
                    // change sends no continue message.
                    mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_CONTINUE));
                }

                if (mPreviousNetState == NetworkConstants.DATA_NETWORK) {
                    // Coming from mobile data, the continue message is delayed by DELAY_3000_MS.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MsgConstants.MSG_DOWNLOAD_CONTINUE),
                            DELAY_3000_MS);
                }
                break;
            case NetworkConstants.DATA_NETWORK:
                Log.i(TAG, "network type : mobile data");
                mCurrentNetState = NetworkConstants.DATA_NETWORK;
                if (mHandler == null) {
                    Log.w(TAG, "mHandler is null");
                    return;
                }

                mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_START_TO_REQUEST_SERVER));

                if (false == mIsTaskStart) {
                    Log.i(TAG, "user not start tasks, ignore network state change");
                    return;
                }
                // Leads to cancelling the downloads and asking the user whether to continue,
                // except on the very first pause request (see mNeedPauseTask).
                mListener.onAllDownloadsPause(NetworkConstants.DATA_NETWORK);
                break;
            default:
                Log.w(TAG, "responseToNetworkChange, switch default case");
                break;
        }
    }

    /**
     * start a task to download
     *
     * @param context Context of the droid environment
     * @param tag tag of the task to start
     * @param name name of the task to start
     */
    private void startNewDownloadTask(@NonNull Context context, @NonNull TaskTag tag,
            @NonNull String name) {
        // Creates a brand-new task each time, so a restart downloads again from the beginning. The
        // retry count is not touched here, so it carries over across automatic retries.
        Log.i(TAG, "startTask, tag = " + tag);

        if (tag.getTaskType() == TaskTag.TASK_TYPE_APK) {
            DownloadTask task = new DownloadTask(context, tag, mListener);
            task.executeOnExecutor(LIMITED_TASK_EXECUTOR, name);
            // The task is recorded only after it is submitted, and the failure flags for its type
            // are reset to false.
            mTaskList.put(tag, task);
            mIsDownloadFailList.put(tag, false);
            mIsInstallFailList.put(tag, false);
        } else if (tag.getTaskType() == TaskTag.TASK_TYPE_COMPONENT) {
            ComponentDownloadTask componentDownloadTask = new ComponentDownloadTask(context, tag,
                    mComponentDownloadListener);
            componentDownloadTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, name);
            mTaskList.put(tag, componentDownloadTask);
            mIsDownloadFailList.put(tag, false);
            mIsUncompressFailList.put(tag, false);
        } else {
            Log.w(TAG, "warning, start download task, task type error: " + tag.getTaskType());
        }
    }

    /**
     * Each call removes exactly one entry, the install that just ended, and then starts the new
     * head while leaving it in the queue.
     */
    final void startNextInstallTask() {
        synchronized (LOCK) {
            Log.i(TAG, "enter startNextInstallTask");

            Pair<TaskTag, DownloadPkgInfo> polledPair = mInstallQueue.poll();
            Log.i(TAG, "polledPair is null ? " + (polledPair == null));

            // The queue is empty once the last install has finished, so nothing is left to start.
            if (0 == mInstallQueue.size()) {
                Log.w(TAG, "mInstallQueue is empty, no install task, return");
                return;
            }

            // get the head element in mInstallQueue, not remove it
            Pair<TaskTag, DownloadPkgInfo> pair = mInstallQueue.peek();
            if (pair == null) {
                Log.w(TAG, "pair is null, return");
                return;
            }

            Log.i(TAG, "start next install task, tag = " + pair.first + ", pkgName = "
                    + pair.second.getPackageName());
            new InstallTask(mContext, mListener, pair.first, pair.second).start();
        }
    }

    /**
     * Same pattern as startNextInstallTask: it polls the finished component and then starts the
     * new head, which stays queued until it ends.
     */
    final void startNextUncompress() {
        synchronized (UNCOMPRESS_LOCK) {

            TaskTag finishedTag = mUncompressQueue.poll();
            Log.i(TAG, "uncompress " + finishedTag + " over.");

            if (mUncompressQueue.isEmpty()) {
                return;
            }

            // get the head element in mUncompressQueue, not remove it
            TaskTag tagPeek = mUncompressQueue.peek();
            if (tagPeek == null) {
                return;
            }
            UncompressTask uncompressTask = new UncompressTask(mContext, tagPeek,
                    mComponentUncompressListener);
            VRThreadPoolManager.getInstance().addNewThread(uncompressTask);
        }
    }

    /**
     * Appends a downloaded component and starts it at once only if the queue was empty; otherwise
     * it waits for startNextUncompress.
     */
    final void startUncompress(TaskTag tag) {
        synchronized (UNCOMPRESS_LOCK) {
            Log.i(TAG, "startUncompress, tag " + tag);

            boolean ret = mUncompressQueue.offer(tag);
            if (!ret) {
                Log.w(TAG, "mUncompressQueue offer failed");
                // Reports the failure through the normal uncompress-fail path, which also calls
                // startNextUncompress.
                mComponentUncompressListener.onUncompressFail(tag, "mInstallQueue offer failed");
                return;
            }

            Log.i(TAG, "mUncompressQueue size is : " + mUncompressQueue.size());
            if (mUncompressQueue.size() == TASK_ONLY_ONE) {
                Log.i(TAG, "only 1 uncompress task, start uncompress immediately, tag = " + tag);
                UncompressTask uncompressTask = new UncompressTask(mContext, tag,
                        mComponentUncompressListener);
                VRThreadPoolManager.getInstance().addNewThread(uncompressTask);
            }
        }
    }

    /**
     * Does nothing unless the receiver was registered by registerBroadcastReceiver.
     */
    private void unregisterBroadcastReceiver() {
        Log.i(TAG, "enter unregisterBroadcastReceiver");
        if (mReceiverRegistered && mReceiver != null) {
            Log.i(TAG, "unregister receiver");
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * cancel all tasks, and clear the lists
     */
    public void cancelAllTasks() {
        // Cancels the running tasks and clears every per-tag map, but keeps mTaskNameList, both
        // queues and mIsTaskStart. With the maps cleared, continueTask finds no failure flags, so
        // continueAllTasks restarts nothing.
        Log.i(TAG, "enter cancelAllTasks");
        for (Map.Entry<TaskTag, AsyncTask> entry : mTaskList.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().cancel(true);
            }
        }

        mTaskList.clear();
        mIsDownloadFailList.clear();
        mIsInstallFailList.clear();
        mIsUncompressFailList.clear();
        mDownloadRetryTimeList.clear();
    }

    /**
     * continue all the failed tasks
     */
    public void continueAllTasks(Context context) {
        // Restarts every tag that is stopped and flagged as failed; tags that are running or
        // succeeded are skipped by continueTask.
        Log.i(TAG, "enter continueAllTasks");

        if (context == null) {
            Log.w(TAG, "context is null");
            return;
        }

        // mTaskNameList is assigned only by startTasks.
        for (Map.Entry<TaskTag, String> entry : mTaskNameList.entrySet()) {
            continueTask(context, entry.getKey());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "enter onBind");
        // A new binder is returned for each bind; it only hands back this service instance.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "enter onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "enter onDestroy");
        super.onDestroy();
        // Stops receiving network changes once the service is gone.
        unregisterBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "enter onStartCommand");

        // Install results reach the service as start intents with this action; other start intents
        // only pass through to the default handling.
        if (intent != null && InstallConstants.ACTION_INSTALL_FINISH.equals(intent.getAction())) {
            handleInstallFinish(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "enter onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Registers for CONNECTIVITY_ACTION so network changes reach handleNetworkChange; repeated
     * calls register only once.
     */
    public void registerBroadcastReceiver() {
        Log.i(TAG, "enter registerBroadcastReceiver");
        // register network change broadcast, only when not registered yet
        if (mReceiverRegistered == false) {
            Log.i(TAG, "register receiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, intentFilter);
            mReceiverRegistered = true;
        }
    }

    /**
     * set handler, which is from UI, so that the UI can show contents to user
     *
     * @param handler from UI thread
     */
    public void setHandler(Handler handler) {
        Log.i(TAG, "enter setHandler");
        // Messages sent before this call are dropped because each send checks mHandler for null.
        mHandler = handler;
    }

    /**
     * start a download task for every entry of the list
     *
     * @param context Context of the droid environment
     * @param taskNameList list of tasks' name and tag to start
     *
     * @return true if start tasks success, or false
     */
    public boolean startTasks(Context context, HashMap<TaskTag, String> taskNameList) {
        // Returns false without changing any state if the context is null or the map is null or
        // empty.
        Log.i(TAG, "enter startTasks");

        // check the params
        if (context == null || taskNameList == null || taskNameList.size() == 0) {
            Log.w(TAG, "params invalid");
            return false;
        }

        // This context is used later for retries, install tasks and uncompress tasks. The network
        // state recorded below becomes mPreviousNetState on the first network change.
        mContext = context;

        // record current network state
        if (NetworkUtil.isWifiConnected(context)) {
            mCurrentNetState = NetworkConstants.WIFI_NETWORK;
        } else if (NetworkUtil.isMobileConnected(context)) {
            mCurrentNetState = NetworkConstants.DATA_NETWORK;
        } else {
            mCurrentNetState = NetworkConstants.NO_NETWORK;
        }

        // The caller's map is kept by reference, not copied.
        mTaskNameList = taskNameList;
        for (Map.Entry<TaskTag, String> entry : mTaskNameList.entrySet()) {
            startNewDownloadTask(context, entry.getKey(), entry.getValue());
            // Each tag's retry count starts at 0 after its task is launched.
            mDownloadRetryTimeList.put(entry.getKey(), 0);
        }

        mIsTaskStart = true;
        // Taken after the tasks are launched; handleInstallFinish ignores intents stamped earlier
        // than this.
        mStartTaskTime = System.currentTimeMillis();

        return true;
    }

    /**
     * binder that gives bound clients access to the service
     */
    public static class ServiceBinder extends Binder {
        /**
         * Lets a bound client call the service's public methods directly.
         */
        private MainService service;

        public ServiceBinder(MainService service) {
            this.service = service;
        }

        public MainService getService() {
            return service;
        }
    }
}
