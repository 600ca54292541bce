/*
 * Drives the install screen: it binds MainService, requests the config from the server, then the
 * package infos, and collects a list row and a size for each component (DownloadFileInfo) and each
 * package (DownloadPkgInfo). When the package list is complete, initForInstall keeps packages that
 * are missing or have an update, sums the sizes and enables the install button. Tapping the button
 * asks for confirmation when not on Wi-Fi, then has MainService run the tasks. Progress and
 * results come back as messages through ActivityMainHandler and update the rows, the total bar and
 * the TaskParams counters; when all tasks are accounted for, the page starts WelcomeActivity or
 * offers a retry. Flags such as mIsDuringRequestServer, mEnableStartTask, mIsTaskExecuted and
 * mCouldRetryTask gate each user action by phase.
 */
package com.huawei.vrinstaller.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.DownloadConstants;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.constants.InstallConstants;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.CommonUtil;
import com.huawei.vrinstaller.common.util.NetworkUtil;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.common.util.ToastUtil;
import com.huawei.vrinstaller.common.util.VrAppProtectionUtil;
import com.huawei.vrinstaller.grs.GrsManager;
import com.huawei.vrinstaller.service.MainService;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.componentmanager.HelmetUpgradeFileManager;
import com.huawei.vrinstaller.task.configrequest.ConfigRequestTask;
import com.huawei.vrinstaller.task.configrequest.DownloadFileInfo;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;
import com.huawei.vrinstaller.task.pkginforequest.PkgInfoRequestTask;
import com.huawei.vrinstaller.ui.listview.ListViewAdapter;
import com.huawei.vrinstaller.ui.listview.ListViewHelper;
import com.huawei.vrinstaller.ui.listview.ListViewItem;
import com.huawei.vrservice.manager.VRThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

/**
 * install activity
 */
public class InstallActivity extends Activity implements View.OnClickListener
{
    /**
     * tag
     */
    private static final String TAG = "VRInstaller_InstallActivity";

    /**
     * percentage of max progress
     */
    private static final int PROGRESS_100 = 100;

    /**
     * default list size
     */
    private static final int DEFAULT_LIST_SIZE = 20;

    /**
     * install button
     */
    private Button mInstallButton = null;

    /**
     * cancel button
     */
    private Button mCancelButton = null;

    /**
     * retry button
     */
    private Button mRetryButton = null;

    /**
     * set network button
     */
    private Button mSetNetworkButton = null;

    /**
     * retry request button
     */
    private Button mRetryRequestButton = null;

    /**
     * context
     */
    private Context mContext;

    /**
     * fail layout
     */
    private LinearLayout mFailLayout;

    /**
     * left blank area
     */
    private TextView mLeftBlankArea;

    /**
     * right blank area
     */
    private TextView mRightBlankArea;

    /**
     * max progress of all tasks
     */
    private int mMaxProgress;

    /**
     * install description
     */
    private TextView mInstallDescription = null;

    /**
     * text view of loading
     */
    private TextView mLoadingTextView = null;

    /**
     * text view of total loading value
     */
    private TextView mLoadingValueView = null;

    /**
     * total progress bar
     */
    private SeekBar mTotalProgressBar = null;

    /**
     * hint set network layout
     */
    private LinearLayout mHintSetNetworkLayout = null;

    /**
     * hint retry request layout
     */
    private LinearLayout mHintRetryRequestLayout = null;

    /**
     * loading layout
     */
    private RelativeLayout mLoadingLayout = null;

    /**
     * retry request image button
     */
    private ImageButton mRetryRequestImageButton = null;

    /**
     * list view
     */
    private ListView mListView = null;

    /**
     * list view adapter
     */
    private ListViewAdapter mAdapter = null;

    /**
     * available package info list
     */
    private ArrayList<DownloadPkgInfo> mAvailablePkgInfoList = new ArrayList<DownloadPkgInfo>(DEFAULT_LIST_SIZE);

    /**
     * task params
     */
    private TaskParams mTaskParams = new TaskParams();

    /**
     * list view item list, task tag - list view item
     */
    private ArrayList<Pair<TaskTag, ListViewItem>> mListViewItemList = new ArrayList<Pair<TaskTag, ListViewItem>>(DEFAULT_LIST_SIZE);

    /**
     * progress value list, task tag - progress
     */
    private HashMap<TaskTag, Integer> mProgressValueList = new HashMap<TaskTag, Integer>(DEFAULT_LIST_SIZE);

    /**
     * installed list, task tag - if installed
     */
    private HashMap<TaskTag, Boolean> mIsInstalled = new HashMap<TaskTag, Boolean>(DEFAULT_LIST_SIZE);

    /**
     * uncompressed list, task tag - if uncompressed
     */
    private HashMap<TaskTag, Boolean> mIsUncompressed = new HashMap<TaskTag, Boolean>(DEFAULT_LIST_SIZE);

    /**
     * if server request already finished
     */
    private boolean mIsServerRequestFinished = false;

    /**
     * if during request server
     */
    private boolean mIsDuringRequestServer = false;

    /**
     * if enable start task
     */
    private boolean mEnableStartTask = false;

    /**
     * if executed task
     */
    private boolean mIsTaskExecuted = false;

    /**
     * if could retry task, false: couldn't retry, true: could retry
     */
    boolean mCouldRetryTask = false;

    /**
     * if should show data dialog
     */
    private boolean mShowDataDialog = false;

    /**
     * if data dialog already shown
     */
    boolean mDataDialogAlreadyShown = false;

    /**
     * main service
     */
    MainService mMainService = null;

    /**
     * service binder
     */
    MainService.ServiceBinder mServiceBinder = null;

    /**
     * if service is bound
     */
    private boolean mIsServiceBound = false;

    /**
     * if need start vrhandle
     */
    private boolean mNeedStartVrHandle = false;

    /**
     * service connection
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        // Runs asynchronously after bindService in initService; until it sets mMainService,
        // executeTasks and executeContinueTasks return early without starting anything.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mServiceBinder = (MainService.ServiceBinder) service;
            if (mServiceBinder == null)
            {
                Log.w(TAG, "mServiceBinder is null");
            }
            else
            {
                mMainService = mServiceBinder.getService();
                if (mMainService == null)
                {
                    Log.w(TAG, "mMainService is null");
                }
                else
                {
                    // Gives the service this activity's handler so task progress and results are
                    // posted to ActivityMainHandler.
                    mMainService.setHandler(mHandler);
                    mMainService.registerBroadcastReceiver();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mServiceBinder = null;
        }
    };

    /**
     * activity main handler
     */
    Handler mHandler = new ActivityMainHandler(InstallActivity.this);

    /**
     * request server to obtain config and pkg infos
     *
     * @param context context
     * @param handler handler
     */
    private void requestServer(Context context, Handler handler)
    {
        Log.i(TAG, "enter requestServer, request server to get config or pkgInfos");
        if ((context == null) || (handler == null))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        // Three cases: the list is already built (do nothing), a request is in flight (ignore a
        // duplicate start or retry), or start a new request. The in-flight flag is cleared again
        // by handleRequestConfigFail, handleNotObtainAnyPkgInfo or initViewsForInstall.
        if (mIsServerRequestFinished)
        {
            Log.i(TAG, "server request already finished, no need request again");
        }
        else if (mIsDuringRequestServer)
        {
            Log.i(TAG, "during request server, no need request again");
        }
        else
        {
            // Set before the task starts so that a second start message or retry tap during the
            // request is ignored.
            mIsDuringRequestServer = true;
            // Hides the no-network and retry hints that an earlier failure may have shown, and
            // shows the loading view in their place.
            mHintSetNetworkLayout.setVisibility(View.GONE);
            mSetNetworkButton.setVisibility(View.GONE);
            mHintRetryRequestLayout.setVisibility(View.GONE);
            mRetryRequestButton.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            requestConfig(context, handler);
        }
    }

    /**
     * request config
     *
     * @param context context
     * @param handler handler
     */
    private void requestConfig(Context context, Handler handler)
    {
        Log.i(TAG, "enter requestConfig");
        if ((context == null) || (handler == null))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        // The task reports back through the handler; a saved config reaches
        // handleRequestConfigSuccess, which chains into requestPkgInfos, and any of the four
        // config failures reaches handleRequestConfigFail.
        ConfigRequestTask task = new ConfigRequestTask(context, handler);
        task.start();
    }

    /**
     * request package info
     *
     * @param context context
     * @param handler handler
     */
    private void requestPkgInfos(Context context, Handler handler)
    {
        Log.i(TAG, "enter requestPkgInfos");
        if ((context == null) || (handler == null))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        // The handler maps the package-info messages to handlePkgInfoAvailable,
        // postProcessAfterObtainPkgInfos and handleNotObtainAnyPkgInfo.
        PkgInfoRequestTask task = new PkgInfoRequestTask(context, handler);
        task.start();
    }

    /**
     * retry request server
     *
     * @param context context
     */
    private void retryRequestServer(Context context)
    {
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        // The network is checked before any state is cleared, so a tap without network only toasts
        // and leaves the retry view as it is.
        if (!NetworkUtil.isNetworkConnected(context))
        {
            Log.w(TAG, "no network, skip request server");
            ToastUtil.showToast(context, context.getText(R.string.no_network).toString(), Toast.LENGTH_SHORT);
            return;
        }

        // Drops list rows and the total size from the previous attempt so they are not counted
        // twice after the new results arrive.
        initData();
        // Passes mContext rather than the argument; both are this activity when called from
        // onClick.
        requestServer(mContext, mHandler);
    }

    /**
     * start tasks
     *
     * @param context context
     */
    private void startTasks(Context context)
    {
        Log.i(TAG, "enter startTasks");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context))
        {
            Log.w(TAG, "network not connected");
            ToastUtil.showToast(context, context.getText(R.string.no_network).toString(), Toast.LENGTH_SHORT);
            return;
        }

        // mEnableStartTask becomes true only in initViewsForInstall, so taps before the task list
        // is ready do nothing.
        if (!mEnableStartTask)
        {
            Log.w(TAG, "install button not enabled");
            return;
        }

        // On mobile data the user must confirm first; the dialog's continue button calls
        // executeTasks.
        if (!NetworkUtil.isWifiConnected(context))
        {
            showDownloadAcceptDialog(context);
        }
        else
        {
            executeTasks(context);
        }
    }

    /**
     * execute tasks
     *
     * @param context context
     */
    final void executeTasks(Context context)
    {
        Log.i(TAG, "enter executeTasks");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        if (mMainService == null)
        {
            Log.w(TAG, "mMainService is null");
            return;
        }

        // The service gets the tag-to-key map built from both components and packages; if it
        // refuses, the screen stays in its pre-install state and the user can tap again.
        if (!mMainService.startTasks(context, mTaskParams.taskKeyList))
        {
            Log.w(TAG, "startTasks fail");
            return;
        }

        // Swaps the install button for the running layout: cancel button, progress bar and a
        // percent label that starts at 0.
        mInstallButton.setVisibility(View.GONE);
        mFailLayout.setVisibility(View.VISIBLE);
        mLeftBlankArea.setVisibility(View.VISIBLE);
        mRightBlankArea.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);
        mTotalProgressBar.setVisibility(View.VISIBLE);
        mLoadingTextView.setVisibility(View.VISIBLE);
        mLoadingValueView.setVisibility(View.VISIBLE);
        mLoadingValueView.setText(CommonUtil.transitNumToPercent(0));

        // Every task row shows the executing icon.
        Iterator<Entry<TaskTag, String>> iter = mTaskParams.taskKeyList.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<TaskTag, String> entry = iter.next();
            ListViewHelper.showTaskExecutingIcon(mListView, mAdapter, entry.getKey());
        }

        // mIsTaskExecuted makes the back key ask before leaving and lets onResume show a deferred
        // dialog; mCouldRetryTask stays false until handleIfAllTaskDone finds every task finished
        // with some failures.
        mIsTaskExecuted = true;
        mCouldRetryTask = false;
    }

    /**
     * continue tasks
     *
     * @param context context
     */
    final void continueTasks(Context context)
    {
        Log.i(TAG, "enter continueTasks");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context))
        {
            Log.w(TAG, "network not connected");
            ToastUtil.showToast(context, context.getText(R.string.no_network).toString(), Toast.LENGTH_SHORT);
            return;
        }

        // True only after handleIfAllTaskDone saw all tasks done with failures, or after the
        // cancel dialog's dismiss button sets it.
        if (!mCouldRetryTask)
        {
            Log.i(TAG, "Currently no failed tasks, so continue operation is ignored.");
            return;
        }

        // On mobile data the user is asked first; only the dialog's continue button goes on to
        // executeContinueTasks.
        if (!NetworkUtil.isWifiConnected(context))
        {
            showDialogUsingMobileData(context);
        }
        else
        {
            executeContinueTasks(context);
        }
    }

    /**
     * execute continue tasks
     *
     * @param context context
     */
    final void executeContinueTasks(Context context)
    {
        Log.i(TAG, "enter executeContinueTasks");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        if (mMainService == null)
        {
            Log.w(TAG, "mMainService is null");
            return;
        }

        // Cleared first so a second retry tap is ignored by continueTasks. finishNum is not reset
        // below, so finished tasks keep counting: with 3 tasks, 2 finished and 1 download failure,
        // the state becomes 2 of 3 done until the retried task reports.
        mCouldRetryTask = false;
        executeContinueUIChange();

        // reset fail counters before retrying
        mTaskParams.downloadFailNum = 0;
        mTaskParams.installFailNum = 0;
        mTaskParams.uncompressFailNum = 0;
        mTaskParams.printCurrentTasksStatus();

        mMainService.continueAllTasks(context);
    }

    /**
     * execute continue change ui
     */
    private void executeContinueUIChange()
    {
        // Puts only unfinished rows back to the executing icon; a row with no entry in its status
        // map counts as unfinished.
        Iterator<Entry<TaskTag, String>> iter = mTaskParams.taskKeyList.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<TaskTag, String> entry = iter.next();
            // APK tasks are checked against mIsInstalled, component tasks against mIsUncompressed,
            // matching where each success handler records its result.
            if (entry.getKey().getTaskType() == TaskTag.TASK_TYPE_APK)
            {
                // if installed now, don't change icon
                Boolean isInstalled = mIsInstalled.get(entry.getKey());
                if ((isInstalled != null) && isInstalled)
                {
                    continue;
                }
                ListViewHelper.showTaskExecutingIcon(mListView, mAdapter, entry.getKey());
            }
            else if (TaskTag.TASK_TYPE_COMPONENT == entry.getKey().getTaskType())
            {
                // if uncompressed now, don't change icon
                Boolean isUncompressed = mIsUncompressed.get(entry.getKey());
                if ((isUncompressed != null) && isUncompressed)
                {
                    continue;
                }
                ListViewHelper.showTaskExecutingIcon(mListView, mAdapter, entry.getKey());
            }
            else
            {
                Log.w(TAG, "error task tag type: " + entry.getKey().getTaskType());
            }
        }

        // Reverses what handleIfAllTaskDone did on failure: blank areas return, the retry button
        // hides, and the loading text goes back to the secondary color and running text.
        mLeftBlankArea.setVisibility(View.VISIBLE);
        mRightBlankArea.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mLoadingTextView.setTextColor(CommonUtil.getSpecificColor(this, android.R.attr.textColorSecondary));
        mLoadingTextView.setText(R.string.install_loading);
    }

    /**
     * handle obtain download info
     *
     * @param obj download file info
     */
    final void handleDownloadInfoAvailable(Object obj)
    {
        if (!(obj instanceof DownloadFileInfo))
        {
            Log.w(TAG, "handleDownloadInfoAvailable error, parameter error.");
            return;
        }

        DownloadFileInfo downloadInfo = (DownloadFileInfo) obj;
        Log.i(TAG, "handleDownloadInfoAvailable " + downloadInfo.getFileName());

        // The same TaskTag object keys the list row, taskKeyList, the progress map and
        // mIsUncompressed, so later messages for this component find all of its state.
        TaskTag taskTag = new TaskTag(TaskTag.TASK_TYPE_COMPONENT, downloadInfo.getTag());
        String downloadInfoSize = FileHelper.getFormattedSize(downloadInfo.getSize());
        String downloadName = downloadInfo.getFileName() + " ( " + downloadInfoSize + " MB )";
        // The row is only stored here; the adapter that displays the rows is created later in
        // initViewsForInstall.
        ListViewItem item = new ListViewItem(downloadName, View.GONE, View.GONE, View.GONE);
        mListViewItemList.add(new Pair<TaskTag, ListViewItem>(taskTag, item));

        try
        {
            // The formatted text is parsed back to add to the total, so a size shown as 12.5 adds
            // 12.5 MB. If parsing fails, that file is left out of the total, but the task is still
            // added.
            mTaskParams.totalFileSize = mTaskParams.totalFileSize + Float.parseFloat(downloadInfoSize);
        }
        catch (NumberFormatException exception)
        {
            Log.w(TAG, "parseFloat exception, downloadInfoSize = " + downloadInfoSize);
        }
        mTaskParams.taskKeyList.put(taskTag, taskTag.getTag());
        // A progress entry of 0 makes this task count in handleDownloading's sum from the start.
        mProgressValueList.put(taskTag, 0);

        // current failed to judge when enter this method, so initialize uncompressed is false here
        mIsUncompressed.put(taskTag, false);
    }

    /**
     * handle obtain pkg info
     *
     * @param obj download pkg info
     */
    final void handlePkgInfoAvailable(Object obj)
    {
        Log.i(TAG, "enter handlePkgInfosAvailable");
        if (!(obj instanceof DownloadPkgInfo))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        DownloadPkgInfo pkgInfo = (DownloadPkgInfo) obj;
        // The app name is replaced with the name plus the size, and initForInstall reuses it as
        // the row title.
        String packageSize = FileHelper.getFormattedPackageSize(pkgInfo.getSize());
        String packageName = pkgInfo.getAppName() + " ( " + packageSize + " MB )";
        pkgInfo.setAppName(packageName);
        // Every package is kept here; initForInstall later decides which of them become tasks.
        mAvailablePkgInfoList.add(pkgInfo);

        // count the size only when the pkg is not installed at this version
        try
        {
            if (!FileHelper.isApkInstalled(InstallActivity.this, pkgInfo.getPackageName(), pkgInfo.getVersionCode()))
            {
                mTaskParams.totalFileSize = mTaskParams.totalFileSize + Float.parseFloat(packageSize);
            }
        }
        catch (NumberFormatException exception)
        {
            Log.w(TAG, "parseFloat exception, packageSize = " + packageSize);
        }
    }

    /**
     * handle after obtain pkg infos
     */
    final void postProcessAfterObtainPkgInfos()
    {
        Log.i(TAG, "enter postProcessAfterObtainPkgInfos");
        // All package infos are in mAvailablePkgInfoList by now, along with any component rows
        // added by handleDownloadInfoAvailable.
        initForInstall();
    }

    /**
     * handle request config success. start to request pkg info
     */
    final void handleRequestConfigSuccess()
    {
        Log.i(TAG, "enter handleRequestConfigSuccess");
        // Stores the time of this successful config access in shared preferences before moving on
        // to the package request.
        SharedPrefUtil.writeLong(mContext, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
            SharedPrefConstants.KEY_ACCESS_CONFIG_SERVER_TIME, System.currentTimeMillis());
        requestPkgInfos(mContext, mHandler);
    }

    /**
     * handle config request fail. show retry view
     */
    final void handleRequestConfigFail()
    {
        Log.i(TAG, "enter handleRequestConfigFail");
        // Clearing the in-flight flag lets the retry buttons start requestServer again;
        // mIsServerRequestFinished is still false, so the request really runs.
        mLoadingLayout.setVisibility(View.GONE);
        mHintRetryRequestLayout.setVisibility(View.VISIBLE);
        mRetryRequestButton.setVisibility(View.VISIBLE);
        mIsDuringRequestServer = false;
    }

    /**
     * handle no pkg info obtained. show retry view
     */
    final void handleNotObtainAnyPkgInfo()
    {
        Log.i(TAG, "enter handleNotObtainAnyPkgInfo");
        // Shows the same retry view as a config failure and allows a new request in the same way.
        mLoadingLayout.setVisibility(View.GONE);
        mHintRetryRequestLayout.setVisibility(View.VISIBLE);
        mRetryRequestButton.setVisibility(View.VISIBLE);
        mIsDuringRequestServer = false;
    }

    /**
     * handle updating download progress
     *
     * @param obj     taskTag, download tag
     * @param percent downloading percent
     */
    final void handleDownloading(Object obj, int percent)
    {
        // Payloads that are not a TaskTag and percents outside 0 to 100 are dropped, so the total
        // never goes past mMaxProgress.
        if (!(obj instanceof TaskTag) || (percent < 0) || (percent > PROGRESS_100))
        {
            return;
        }

        // Replaces this task's latest percent, then adds up the percents of all tasks.
        mProgressValueList.put((TaskTag) obj, percent);
        int currentProgressValue = 0;
        Iterator<Entry<TaskTag, Integer>> iter = mProgressValueList.entrySet().iterator();

        // update install loading
        while (iter.hasNext())
        {
            Entry<TaskTag, Integer> entry = iter.next();
            currentProgressValue = currentProgressValue + entry.getValue();
        }

        // The bar's maximum is taskNum × 100, so the raw sum is used directly.
        mTotalProgressBar.setProgress(currentProgressValue);
        // Example: 3 tasks, mMaxProgress 300, percents 100, 50 and 0 give a sum of 150, and 150 ×
        // 100 / 300 = 50%. Integer division drops any fraction.
        int progress = (currentProgressValue * PROGRESS_100) / mMaxProgress;
        mLoadingValueView.setText(CommonUtil.transitNumToPercent(progress));
    }

    /**
     * handle download fail callback
     *
     * @param context    context
     * @param obj        task tag
     * @param resultCode fail reason
     */
    final void handleDownloadFail(Context context, Object obj, int resultCode)
    {
        Log.i(TAG, "enter handleDownloadFail, tagObject = " + obj);
        if (!(obj instanceof TaskTag) || (context == null))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        TaskTag tag = (TaskTag) obj;
        // No space gets its own toast; every failure still counts as a download failure.
        if (resultCode == DownloadConstants.DOWNLOAD_FAIL_INSUFFICIENT_STORAGE)
        {
            ToastUtil.showToast(context, context.getText(R.string.no_space_for_task), Toast.LENGTH_SHORT);
        }

        // Each failure, whatever its code, marks the row as failed and counts toward
        // isAllTaskDone.
        ListViewHelper.showTaskFailIcon(mListView, mAdapter, tag);
        mTaskParams.downloadFailNum++;
        handleIfAllTaskDone();
    }

    /**
     * handle install success callback
     *
     * @param obj task tag
     */
    final void handleInstallSuccess(Object obj)
    {
        Log.i(TAG, "enter handleInstallSuccess, tag = " + obj);
        if (!(obj instanceof TaskTag))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        ListViewHelper.showTaskSuccessIcon(mListView, mAdapter, (TaskTag) obj);
        // Recording the install keeps the success icon when a later retry resets the other rows.
        mIsInstalled.put((TaskTag) obj, true);
        mTaskParams.finishNum++;
        handleIfAllTaskDone();
    }

    /**
     * handle install fail callback
     *
     * @param context    context
     * @param obj        task tag
     * @param resultCode fail reason
     */
    final void handleInstallFail(Context context, Object obj, int resultCode)
    {
        Log.i(TAG, "enter handleInstallFail, tag = " + obj);
        if ((context == null) || !(obj instanceof TaskTag))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        // No space gets its own toast; any other code gets the general install failure toast.
        if (resultCode == InstallConstants.INSTALL_FAIL_INSUFFICIENT_STORAGE)
        {
            ToastUtil.showToast(context, context.getText(R.string.no_space_for_task), Toast.LENGTH_SHORT);
        }
        else
        {
            // install fail extra process, not care what exactly fail reason
            ToastUtil.showToast(context, context.getText(R.string.install_fail), Toast.LENGTH_SHORT);
        }

        // Counted as an install failure so that handleIfAllTaskDone can decide between waiting and
        // offering a retry.
        ListViewHelper.showTaskFailIcon(mListView, mAdapter, (TaskTag) obj);
        mTaskParams.installFailNum++;
        handleIfAllTaskDone();
    }

    /**
     * handle uncompress success callback
     *
     * @param obj task tag
     */
    final void handleUncompressSuccess(Object obj)
    {
        Log.i(TAG, "enter handleUncompressSuccess, tag = " + obj);
        if (!(obj instanceof TaskTag))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        ListViewHelper.showTaskSuccessIcon(mListView, mAdapter, (TaskTag) obj);
        // Recording the uncompress keeps this row's success icon during a later retry.
        mIsUncompressed.put((TaskTag) obj, true);
        mTaskParams.finishNum++;
        handleIfAllTaskDone();
    }

    /**
     * handle uncompress fail callback
     *
     * @param obj task tag
     */
    final void handleUncompressFail(Object obj)
    {
        Log.i(TAG, "enter handleUncompressFail, tag = " + obj);
        if (!(obj instanceof TaskTag))
        {
            Log.w(TAG, "params invalid");
            return;
        }

        // Counted as an uncompress failure for isAllTaskDone.
        ListViewHelper.showTaskFailIcon(mListView, mAdapter, (TaskTag) obj);
        mTaskParams.uncompressFailNum++;
        handleIfAllTaskDone();
    }

    /**
     * handle if all task done
     */
    private void handleIfAllTaskDone()
    {
        // Called after every per-task result. Success is checked first because finishNum equal to
        // taskNum also satisfies isAllTaskDone.
        mTaskParams.printCurrentTasksStatus();

        // if all task success, start welcome activity
        if (mTaskParams.isAllTaskSuccess())
        {
            startWelcomeActivity();
            return;
        }

        // if all task done, change loading text
        if (mTaskParams.isAllTaskDone())
        {
            // Example: 3 tasks, 2 finished and 1 install failure, so 2 + 1 = 3 means all done but
            // not all succeeded. The retry button appears and continueTasks is enabled.
            mCouldRetryTask = true;
            // The blank areas are hidden to make room for the retry button, and the loading text
            // switches to the error color and the failure message.
            mLeftBlankArea.setVisibility(View.GONE);
            mRightBlankArea.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.VISIBLE);
            mLoadingTextView.setTextColor(CommonUtil.getSpecificColor(this, android.R.attr.colorError));
            mLoadingTextView.setText(R.string.install_result_fail);
            return;
        }

        Log.i(TAG, "wait for other task done.");
    }

    /**
     * ask whether to continue tasks using mobile data
     *
     * @param context context
     */
    final void handleIfContinueTasks(Context context)
    {
        Log.i(TAG, "enter handleIfContinueTasks");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        Log.i(TAG, "mDataDialogAlreadyShown = " + mDataDialogAlreadyShown);
        // At most one mobile-data dialog at a time; the flag is cleared by any of the dialog's
        // three buttons.
        if (mDataDialogAlreadyShown)
        {
            return;
        }

        // In the background the dialog is deferred through mShowDataDialog, and onResume shows it
        // once tasks are running and mobile data is connected.
        if (!isActivityInBackground(context))
        {
            showDialogUsingMobileData(context);
        }
        else
        {
            mShowDataDialog = true;
        }
    }

    /**
     * show retry dialog using mobile data
     *
     * @param context context
     */
    private void showDialogUsingMobileData(final Context context)
    {
        Log.i(TAG, "enter showDialogUsingMobileData");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }
        // Set before the dialog is shown. The dialog cannot be cancelled, so only its buttons
        // close it, and each one clears the flag.
        mDataDialogAlreadyShown = true;

        // dialog theme resource id from the vendor framework
        AlertDialog alertDialog =
            new AlertDialog.Builder(context, 33948078)
                .setTitle(R.string.network_check_warning_title)
                .setMessage(R.string.network_check_warning_message)
                .setCancelable(false)
                .setNeutralButton(R.string.network_check_dialog_cancel_text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.i(TAG, "user refuse to download using mobile data");
                        mDataDialogAlreadyShown = false;
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.network_check_dialog_continue_text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.i(TAG, "user agree to download using mobile data");
                        mDataDialogAlreadyShown = false;
                        // Goes straight to executeContinueTasks, without the network and
                        // mCouldRetryTask checks of continueTasks.
                        executeContinueTasks(context);
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton(R.string.network_check_dialog_console_text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.i(TAG, "user choose to turn-on wifi before download");
                        mDataDialogAlreadyShown = false;
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }

                        // Opens the system Wi-Fi settings after the dialog closes; the tasks are
                        // not continued from here.
                        Intent intentEnableWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intentEnableWifi);
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * check if activity in background
     *
     * @param context context
     * @return True: in background, False: not in background
     */
    private boolean isActivityInBackground(Context context)
    {
        Log.i(TAG, "enter isActivityInBackground");
        // Any missing piece of information counts as background, so the caller defers the dialog
        // instead of showing it.
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return true;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
        {
            Log.w(TAG, "manager is null");
            return true;
        }

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses == null)
        {
            Log.w(TAG, "runningProcesses is null");
            return true;
        }

        // The result is false if any foreground process lists this app's package name; this checks
        // the process, not this particular activity.
        boolean backGroundApp = true;
        for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses)
        {
            if (appProcess == null)
            {
                continue;
            }

            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : appProcess.pkgList)
                {
                    String packageName = context.getPackageName();
                    if ((packageName != null) && packageName.equals(activeProcess))
                    {
                        backGroundApp = false;
                    }
                }
            }
        }

        Log.i(TAG, "is activity in background : " + backGroundApp);
        return backGroundApp;
    }

    /**
     * init for installing, judge which pkg could install, and pre-process
     */
    private void initForInstall()
    {
        Log.i(TAG, "enter initForInstall");
        int size = mAvailablePkgInfoList.size();
        boolean hasPkgNeedUpdate = false;
        // mAvailablePkgInfoList holds every reported package; this loop turns the ones that need
        // work into APK tasks.
        for (int index = 0; index < size; index++)
        {
            DownloadPkgInfo pkgInfo = mAvailablePkgInfoList.get(index);
            if (pkgInfo == null)
            {
                continue;
            }

            String packageName = pkgInfo.getPackageName();
            int versionCode = pkgInfo.getVersionCode();
            // Two checks: whether the package is installed at all, and whether the offered
            // versionCode is an update. A package is kept when it is missing or has an update.
            boolean isApkInstalled = FileHelper.isApkInstalled(mContext, packageName);
            boolean isUpgradeInstalled = FileHelper.isUpdateAvailable(mContext, packageName, versionCode);
            if (!isApkInstalled || isUpgradeInstalled)
            {
                // If any kept package is an update, the whole screen uses update mode.
                if (isUpgradeInstalled)
                {
                    hasPkgNeedUpdate = true;
                }
                // The tag combines the package name and its source, so the same package from two
                // sources becomes two tasks.
                String taskTagName = packageName + ApkConstants.PKG_IDENTIFIER_SEPARATOR + pkgInfo.getPkgSource();
                String taskName = pkgInfo.getAppName();
                TaskTag taskTag = new TaskTag(TaskTag.TASK_TYPE_APK, taskTagName);

                mTaskParams.taskKeyList.put(taskTag, taskTagName);
                mListViewItemList.add(new Pair<TaskTag, ListViewItem>(taskTag, new ListViewItem(taskName, View.GONE,
                    View.GONE, View.GONE)));

                // initialize status
                mIsInstalled.put(taskTag, false);
                // Starting at 0 makes this task count in the progress sum, as component tasks do.
                mProgressValueList.put(taskTag, 0);

                // vrhandle newly installed, welcome activity needs to start it
                if (!isApkInstalled && ApkConstants.PKG_NAME_VRHANDLE.equals(packageName))
                {
                    mNeedStartVrHandle = true;
                }
            }
        }

        // The update mode puts the update text on the install button, the normal mode the install
        // text.
        Log.i(TAG, "installMode = "
            + (hasPkgNeedUpdate ? InstallConstants.INSTALL_MODE_UPDATE : InstallConstants.INSTALL_MODE_NORMAL));
        initToDownloadCheck(hasPkgNeedUpdate ? InstallConstants.INSTALL_MODE_UPDATE : InstallConstants.INSTALL_MODE_NORMAL);
    }

    /**
     * check before download
     *
     * @param updateFlag flag of is update or is install
     */
    private void initToDownloadCheck(int updateFlag)
    {
        // taskNum counts component and APK tasks together, since both are in taskKeyList.
        mTaskParams.taskNum = mTaskParams.taskKeyList.size();
        if (mTaskParams.taskNum == 0)
        {
            Log.i(TAG, "no apk or component update available, hence finish activity");
            // With nothing to install or update, the page simply closes.
            finish();
            return;
        }

        Log.i(TAG, "taskNum = " + mTaskParams.taskNum);
        // 100 points per task, so 4 tasks give a bar maximum of 400.
        mMaxProgress = mTaskParams.taskNum * PROGRESS_100;
        initViewsForInstall(updateFlag);
    }

    /**
     * show task list, make install button enable to click
     *
     * @param updateFlag flag of is update or is install
     */
    private void initViewsForInstall(int updateFlag)
    {
        // The adapter is created only now, so component rows and package rows appear together and
        // in the order they were added.
        mAdapter = new ListViewAdapter(mContext, R.layout.list_item, mListViewItemList);
        mListView.setAdapter(mAdapter);

        mLoadingLayout.setVisibility(View.GONE);
        // The total uses one decimal in the device locale, so 12.34 shows as 12.3 and some locales
        // use a comma.
        String descText =
            getResources().getString(updateFlag == InstallConstants.INSTALL_MODE_NORMAL ? R.string.installButtonText : R.string.update_button_text) + " ( "
                + String.format(Locale.getDefault(), "%.1f", mTaskParams.totalFileSize) + " MB )";
        mInstallButton.setText(descText);
        mTotalProgressBar.setMax(mMaxProgress);
        mInstallButton.setVisibility(View.VISIBLE);

        Log.i(TAG, "all available pkginfos obtained, set some flags, and enable install button");
        // From here on requestServer does nothing, and the install button starts the tasks.
        mIsServerRequestFinished = true;
        mIsDuringRequestServer = false;
        mEnableStartTask = true;
    }

    /**
     * show set network hint and button when no network
     */
    private void initViewsWhenNoNetwork()
    {
        Log.i(TAG, "enter initViewsWhenNoNetwork");
        // Only shows the hint and settings button; the request itself still waits for the start
        // message.
        if (!NetworkUtil.isNetworkConnected(mContext))
        {
            Log.i(TAG, "init views when no network");
            mHintSetNetworkLayout.setVisibility(View.VISIBLE);
            mSetNetworkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * initialize data before use
     */
    private void initData()
    {
        // Clears the rows and the size total; mAvailablePkgInfoList and taskKeyList keep their
        // contents.
        mListViewItemList.clear();
        mTaskParams.totalFileSize = 0;
    }

    /**
     * initialize basic views
     */
    private void initBasicViews()
    {
        Log.i(TAG, "enter initBasicViews");
        // enable back key
        ActionBar actionbar = getActionBar();
        if (actionbar != null)
        {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        mInstallButton = (Button) findViewById(R.id.installButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mRetryButton = (Button) findViewById(R.id.retryButton);
        mSetNetworkButton = (Button) findViewById(R.id.setNetworkButton);
        mRetryRequestButton = (Button) findViewById(R.id.retryRequestButton);

        mListView = (ListView) findViewById(R.id.list);
        // The list only shows status, so its rows do not respond to the user.
        mListView.setEnabled(false);
        mInstallDescription = (TextView) findViewById(R.id.install_title);
        mInstallDescription.setVisibility(View.VISIBLE);
        mTotalProgressBar = (SeekBar) findViewById(R.id.installSeekBar);

        mLoadingValueView = (TextView) findViewById(R.id.installProgress);
        mLoadingTextView = (TextView) findViewById(R.id.loading_textView);
        mLeftBlankArea = (TextView) findViewById(R.id.leftBlankArea);
        mRightBlankArea = (TextView) findViewById(R.id.rightBlankArea);

        mHintSetNetworkLayout = (LinearLayout) findViewById(R.id.hint_set_network_layout);
        mHintRetryRequestLayout = (LinearLayout) findViewById(R.id.hint_retry_request_layout);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        mFailLayout = (LinearLayout) findViewById(R.id.fail_layout);
        mRetryRequestImageButton = (ImageButton) findViewById(R.id.image_button);

        // Hidden until executeTasks shows it; the touch listener consumes every touch, so the user
        // cannot drag the seek bar.
        mTotalProgressBar.setVisibility(View.INVISIBLE);
        mTotalProgressBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // All buttons, including the image retry button, go to onClick, which switches on the view
        // id.
        mInstallButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mRetryButton.setOnClickListener(this);
        mSetNetworkButton.setOnClickListener(this);
        mRetryRequestButton.setOnClickListener(this);
        mRetryRequestImageButton.setOnClickListener(this);
    }

    /**
     * init helmet info by intent
     */
    private void initHelmetInfo()
    {
        Intent intent = getIntent();
        if (intent == null)
        {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null)
        {
            return;
        }

        // Falls back to the unknown type when the extra is missing, and stores the value in the
        // HelmetUpgradeFileManager singleton.
        int helmetType = bundle.getInt(HelmetConstants.KEY_HELMET_TYPE, HelmetConstants.HELMET_TYPE_UNKNOWN);
        Log.i(TAG, "initHelmetInfo, helmetType = " + helmetType);
        HelmetUpgradeFileManager.getInstance().setHelmetType(helmetType);
    }

    /**
     * init service
     */
    private void initService()
    {
        Log.i(TAG, "enter initService");
        Intent intent = new Intent(mContext, MainService.class);
        // BIND_AUTO_CREATE starts the service if needed. The result is kept so that clear only
        // unbinds a successful bind; the service object itself arrives later in
        // onServiceConnected.
        mIsServiceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "if bind service success : " + mIsServiceBound);
    }

    /**
     * initialize
     */
    private void init()
    {
        Log.i(TAG, "enter initWhenAcceptAgreement");
        VrAppProtectionUtil.notifyProtectVrApps(this);

        initData();
        initHelmetInfo();
        // The views must exist before initViewsWhenNoNetwork changes their visibility.
        initBasicViews();
        initViewsWhenNoNetwork();
        initService();
    }

    /**
     * handle start to request server
     */
    final void handleStartToRequestServer()
    {
        // Entry point for the start message; repeated messages are filtered by requestServer's
        // flags.
        requestServer(mContext, mHandler);
    }

    /**
     * start welcome activity after all tasks succeed
     */
    private void startWelcomeActivity()
    {
        Log.i(TAG, "enter startWelcomeActivity, if need notify start vrhandle = " + mNeedStartVrHandle);
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        Bundle bundle = new Bundle();
        // WelcomeActivity receives whether vrhandle was freshly installed, as decided in
        // initForInstall.
        bundle.putBoolean(ApkConstants.FLAG_NEED_START_VRHANDLE, mNeedStartVrHandle);
        intent.putExtras(bundle);
        CommonUtil.startActivity(InstallActivity.this, intent);
        // This page finishes, so onDestroy runs clear and the service is stopped and unbound.
        finish();
    }

    /**
     * show dialog asking to download without wifi
     *
     * @param context context
     */
    private void showDownloadAcceptDialog(final Context context)
    {
        Log.i(TAG, "enter showDownloadAcceptDialog");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        // The neutral button has no listener and only closes the dialog, so the tasks are not
        // started. Unlike the mobile-data dialog, no flag limits how often this one appears.
        new AlertDialog.Builder(context, 33948078)
            .setTitle(R.string.network_check_warning_title)
            .setMessage(R.string.network_check_warning_message)
            .setCancelable(false)
            .setNeutralButton(R.string.network_check_dialog_cancel_text, null)
            .setNegativeButton(R.string.network_check_dialog_continue_text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i(TAG, "user accept to download");
                    executeTasks(context);
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                }
            })
            .setPositiveButton(R.string.network_check_dialog_console_text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i(TAG, "user choose to turn-on wifi before download");
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }

                    Intent intentEnableWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intentEnableWifi);
                }
            })
            .create()
            .show();
    }

    /**
     * show dialog asking whether to cancel tasks
     *
     * @param context context
     */
    private void showCancelDialog(final Context context)
    {
        Log.i(TAG, "enter showCancelDialog");
        if (context == null)
        {
            Log.w(TAG, "context is null");
            return;
        }

        // Confirming cancels the tasks, stops the service and closes the page. Choosing dismiss
        // sets mCouldRetryTask and calls continueTasks, which continues all tasks through the
        // service or first asks about mobile data.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.confirm_cancel)
            .setCancelable(false)
            .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i(TAG, "user click cancel button and confirm cancel");
                    cancelTasks();
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    finish();
                }
            })

            .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i(TAG, "user click cancel button but dismiss");
                    mCouldRetryTask = true;
                    continueTasks(context);
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                }
            }).create();

        alertDialog.show();
        // getButton returns the button only after show, so the confirm button gets the error color
        // at this point.
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null)
        {
            negativeButton.setTextColor(CommonUtil.getSpecificColor(this, android.R.attr.colorError));
        }
    }

    /**
     * cancel tasks
     */
    final void cancelTasks()
    {
        Log.i(TAG, "enter cancelTasks");
        clear();
    }

    /**
     * clear, cancel task, unbind main service
     */
    private void clear()
    {
        Log.i(TAG, "enter clear");
        // Cancels the tasks and stops the service before unbinding. Called from both cancelTasks
        // and onDestroy; a second call does nothing because mMainService is null and
        // mIsServiceBound is false.
        if (mMainService != null)
        {
            Log.i(TAG, "cancel running tasks");
            mMainService.cancelAllTasks();
            mMainService.stopSelf();
            mMainService = null;
        }

        if (mIsServiceBound)
        {
            Log.i(TAG, "unbind service");
            unbindService(mConnection);
            mIsServiceBound = false;
        }

        // Reset so that the back key finishes the page directly.
        mIsTaskExecuted = false;
    }

    @Override
    public void onClick(View view)
    {
        Log.i(TAG, "enter onClick");
        if (view == null)
        {
            Log.w(TAG, "view is null");
            return;
        }

        // Both retry-request views do the same thing; retryButton continues the failed tasks
        // instead of asking the server again.
        switch (view.getId())
        {
            case R.id.installButton:
                Log.i(TAG, "user click install button to start tasks");
                startTasks(mContext);
                break;

            case R.id.cancelButton:
                Log.i(TAG, "user click cancel button");
                showCancelDialog(mContext);
                break;

            case R.id.setNetworkButton:
                Log.i(TAG, "user click to set network");
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                break;

            case R.id.retryButton:
                Log.i(TAG, "user click retry button to retry tasks");
                continueTasks(mContext);
                break;

            case R.id.retryRequestButton:
                Log.i(TAG, "user click retry button to retry request server");
                retryRequestServer(mContext);
                break;

            case R.id.image_button:
                Log.i(TAG, "user click retry image button to retry request server");
                retryRequestServer(mContext);
                break;

            default:
                Log.w(TAG, "enter default branch");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "enter onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        setTitle(R.string.txtVRInstaller);
        // mContext is this activity and is used as the context throughout, including for the
        // handler-driven requests.
        mContext = this;
        // init thread pool
        VRThreadPoolManager.getInstance().initExecutorService();
        init();
        GrsManager.getInstance().init(mContext);
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "enter onDestroy");
        super.onDestroy();
        // Tasks are cancelled and the service unbound before the thread pool is stopped.
        clear();
        // stop thread pool
        VRThreadPoolManager.getInstance().stopThreadPool();
    }

    /**
     * press physical back key then quit
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.i(TAG, "user click back key to exit");
            handleBackEvent();
            // Consumed, so the default handling doesn't finish the page past the cancel dialog.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void handleBackEvent()
    {
        // Before tasks run, leaving needs no confirmation; afterwards, the cancel dialog decides
        // whether to stop the tasks.
        if (!mIsTaskExecuted)
        {
            Log.i(TAG, "tasks not yet started, and user press back key, so exit directly");
            finish();
        }
        else
        {
            Log.i(TAG, "tasks already started, and user press back key, so popup to ask if exit");
            showCancelDialog(mContext);
        }
    }

    /**
     * press back key in actionbar then quit
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (null == item)
        {
            return false;
        }
        switch (item.getItemId())
        {
            case android.R.id.home:
                Log.i(TAG, "user click back key in actionbar to exit");
                handleBackEvent();
                break;

            default:
                Log.w(TAG, "onOptionsItemSelected, switch default case");
                break;
        }

        // The home item is handled by handleBackEvent, and the item is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "enter onResume");
        super.onResume();
        // The deferred mobile-data dialog only matters once tasks are running.
        if (!mIsTaskExecuted)
        {
            Log.i(TAG, "tasks not started, return");
            return;
        }

        if (mShowDataDialog)
        {
            // show using mobile data dialog
            if (NetworkUtil.isMobileConnected(mContext))
            {
                Log.i(TAG, "show using mobile data dialog");
                showDialogUsingMobileData(mContext);
                mShowDataDialog = false;
            }
        }
    }
}
