/*
 * Installs one downloaded APK on a worker thread, reporting early failures to the listener. run
 * takes a lock on the class, so only one InstallTask across all instances is inside startInstall
 * at a time. startInstall finds the download directory and stores it in mDownloadPath, returns
 * success early when that version is already installed, and checks the file's SHA-256.
 * commitInstallRequest then copies the file into a PackageInstaller session, and
 * execCommitInstallRequest commits it with a PendingIntent aimed at MainService, which receives
 * the install outcome. mInstallFailType is shared across these steps and carries the most specific
 * failure reason to onInstallFail.
 */
package com.huawei.vrinstaller.task.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.InstallConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.IoUtil;
import com.huawei.vrinstaller.listener.DownloadAndInstallListener;
import com.huawei.vrinstaller.service.MainService;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class InstallTask extends Thread {
    private Context mContext;

    private DownloadPkgInfo mPkgInfo;

    private TaskTag mTaskTag;

    private DownloadAndInstallListener mListener;

    /**
     * Failure type passed to onInstallFail: it starts as a plain failure, and is set when the hash
     * check fails or when the session cannot allocate storage.
     */
    private int mInstallFailType = InstallConstants.INSTALL_FAIL;

    /**
     * Zero is used both as the offset inside the session stream and as the offset into the copy
     * buffer.
     */
    private static final int OFFSET_BYTES = 0;

    /**
     * Sentinel meaning no session was created; execCommitInstallRequest rejects any id at or below
     * it.
     */
    private static final int SESSIONID_DEFAULT_VALUE = -1;

    /**
     * Copy chunk size of 64 KiB; the file length itself is not limited by it.
     */
    private static final int BUFFER_LENGTH = 65536;

    private static final int FLAG_END_OF_STREAM = -1;

    /**
     * Written only by startInstall and read by commitInstallRequest, so the commit step depends on
     * startInstall having set it first.
     */
    private String mDownloadPath = null;

    private String mTag = "VRInstaller_InstallTask_";

    private static final String ALGORITHM_SHA256 = "SHA-256";

    /**
     * Constructor method
     *
     * @param context context
     * @param listener callback interface of download and install process
     * @param taskTag taskTag
     * @param pkgInfo pkgInfo
     */
    public InstallTask(Context context, DownloadAndInstallListener listener, TaskTag taskTag,
            DownloadPkgInfo pkgInfo) {
        mContext = context;
        mListener = listener;
        mTaskTag = taskTag;
        mPkgInfo = pkgInfo;
        // Appends the TaskTag's string form, so log lines from concurrent tasks can be told apart.
        mTag += mTaskTag;
    }

    /**
     * Copies the APK at mDownloadPath/apkPlusVersionName into a new full-install session. On
     * success it hands off to execCommitInstallRequest; on any IOException it abandons the session
     * and reports failure. The session is closed at the end on both paths.
     */
    private void commitInstallRequest(Context context, String apkPlusVersionName) {
        Log.i(mTag, "construct install request to commit, tag = " + mTaskTag);
        File file = new File(mDownloadPath, apkPlusVersionName);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageManager pm = context.getPackageManager();
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        PackageInstaller.Session session = null;
        boolean isSuccess = false;
        int sessionId = SESSIONID_DEFAULT_VALUE;
        // Reached before any session exists, so only the listener is told, using the plain failure
        // type.
        if (pm == null) {
            Log.w(mTag, "pkgManager is null");
            mListener.onInstallFail(mTaskTag, mInstallFailType);
            return;
        }
        PackageInstaller packageInstaller = pm.getPackageInstaller();
        try {
            // If createSession throws, sessionId stays -1 and session stays null, so the failure
            // branch below abandons nothing.
            sessionId = packageInstaller.createSession(params);
            byte[] buffer = new byte[BUFFER_LENGTH];
            long fileLength = file.length();
            session = packageInstaller.openSession(sessionId);
            fileInputStream = new FileInputStream(file);
            // The declared length is the file's current length, letting the installer reserve
            // space up front; an insufficient-storage IOException from here or from the writes is
            // mapped to its own failure type below.
            outputStream = session.openWrite(context.getPackageName(), OFFSET_BYTES, fileLength);
            int numBytes = 0;
            // read returns up to 65536 bytes per pass and -1 at end of file; only the bytes
            // actually read are written, so the last partial chunk is not padded.
            while ((numBytes = fileInputStream.read(buffer)) != FLAG_END_OF_STREAM) {
                outputStream.write(buffer, OFFSET_BYTES, numBytes);
            }
            // Flushes the written bytes to disk before the session can be committed.
            session.fsync(outputStream);
            isSuccess = true;
        } catch (IOException exception) {
            String exceptionMsg = exception.getMessage();
            Log.w(mTag, "catch exception when init install request, msg : " + exceptionMsg);
            // not enough storage to write the apk into the session
            if (exceptionMsg != null && exceptionMsg.contains(InstallConstants.INSUFFICIENT_STORAGE)) {
                mInstallFailType = InstallConstants.INSTALL_FAIL_INSUFFICIENT_STORAGE;
            }
            isSuccess = false;
        } finally {
            // Both streams are closed before the session is committed or abandoned.
            IoUtil.closeIo(fileInputStream);
            IoUtil.closeIo(outputStream);
        }

        // Example: a 10 MB file copied without error sets isSuccess, so the session is committed;
        // an insufficient-storage error instead ends in abandon plus onInstallFail with the
        // storage failure type.
        if (isSuccess) {
            execCommitInstallRequest(context, session, sessionId, apkPlusVersionName);
        } else {
            // A failed write leaves nothing staged behind.
            if (session != null) {
                session.abandon();
            }
            mListener.onInstallFail(mTaskTag, mInstallFailType);
        }

        IoUtil.closeIo(session);
    }

    /**
     * Commits a staged session. The PendingIntent uses sessionId as its request code, so different
     * sessions get distinct pending intents, and FLAG_UPDATE_CURRENT refreshes the extras if one
     * already matches. When validation fails or no PendingIntent is returned, it only logs.
     */
    private void execCommitInstallRequest(Context context, PackageInstaller.Session session, int sessionId,
            String apkPlusVersionName) {
        if (context == null || session == null || sessionId <= SESSIONID_DEFAULT_VALUE) {
            Log.w(mTag, "context, session or sessionId is invalid");
            return;
        }

        if (mTaskTag == null || apkPlusVersionName == null) {
            Log.w(mTag, "tag or apkPlusVersionName is invalid");
            return;
        }

        // The extras carry the file name, task tag and commit time, so MainService can match the
        // result to this task.
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(InstallConstants.ACTION_INSTALL_FINISH);
        intent.putExtra(InstallConstants.INTENT_INSTALL_EXTRA_PKGNAME, apkPlusVersionName);
        intent.putExtra(InstallConstants.INTENT_INSTALL_EXTRA_TASK_TAG, mTaskTag.getTag());
        intent.putExtra(InstallConstants.INTENT_INSTALL_EXTRA_TIME, System.currentTimeMillis());

        PendingIntent pendingIntent = PendingIntent
                .getService(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            // The system installs asynchronously and sends its status through this IntentSender;
            // the listener is not called here.
            session.commit(pendingIntent.getIntentSender());
            Log.i(mTag, "session is committed, tag = " + mTaskTag + ", apkPlusVersionName : " + apkPlusVersionName);
        }
    }

    /**
     * Returns true when any required field is null.
     */
    private boolean installParamsInvalid() {
        return (mContext == null || mListener == null || mTaskTag == null || mPkgInfo == null);
    }

    /**
     * check the downloaded apk and install it
     */
    private void startInstall() {
        if (installParamsInvalid()) {
            Log.w(mTag, "params invalid");
            return;
        }

        String packageName;
        String version;
        String sha256;
        int versionCode;
        String apkPlusVersionName;
        // The directory is resolved per run and kept in a field for commitInstallRequest.
        mDownloadPath = FileHelper.getDownloadPath(mContext);

        if (mDownloadPath == null) {
            Log.w(mTag, "mDownloadPath is null");
            // Progress is reset to 0 before the failure is reported, as is also done on the
            // corrupted-file path.
            mListener.onDownloadProgress(mTaskTag, 0);
            mListener.onInstallFail(mTaskTag, mInstallFailType);
            return;
        }

        packageName = mPkgInfo.getPackageName();
        version = mPkgInfo.getVersion();
        sha256 = mPkgInfo.getSha256();
        versionCode = mPkgInfo.getVersionCode();
        // The same name is used to locate, delete and commit the file, so the downloader is
        // expected to have saved it under this name.
        apkPlusVersionName = FileHelper.getApkPlusVersionName(packageName, version);

        String apkPath = mDownloadPath + File.separator + apkPlusVersionName;

        // When the package is already installed at this versionCode, the file is deleted and
        // success is reported without a hash check or session.
        if (FileHelper.isApkInstalled(mContext, packageName, versionCode)) {
            Log.i(mTag, apkPlusVersionName + " is already installed, no need to re-install");
            FileHelper.deleteApk(apkPlusVersionName, mDownloadPath);
            mListener.onInstallSuccess(mTaskTag);
            return;
        }

        boolean checkResult = FileHelper.checkIfFileUncorrupted(apkPath, ALGORITHM_SHA256, null, sha256);

        if (!checkResult) {
            Log.w(mTag, "downloaded apk file is corrupted : " + apkPlusVersionName);
            // The file is deleted, so a retry has to download it again instead of reusing
            // corrupted bytes.
            this.mInstallFailType = InstallConstants.INSTALL_FAIL_PACKAGE_CORRUPTED;
            FileHelper.deleteApk(apkPlusVersionName, mDownloadPath);
            mListener.onDownloadProgress(mTaskTag, 0);
            mListener.onInstallFail(mTaskTag, mInstallFailType);
            return;
        }

        commitInstallRequest(mContext, apkPlusVersionName);
    }

    /**
     * rewrite function run, start to install
     */
    @Override public void run() {
        // The lock covers validation, the hash check and the session commit, but not the system's
        // later install, which finishes after the lock is released.
        synchronized (InstallTask.class) {
            startInstall();
        }
    }
}
