package com.huawei.vrinstaller.listener;

import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

/**
 * Adapter for downloading pkgs and install.
 */
public class DownloadAndInstallListener implements DownloadListener, InstallListener {
    /**
     * callback when download progress updated
     *
     * @param taskTag DownloadTask TAG
     * @param progress download progress
     */
    @Override
    public void onDownloadProgress(TaskTag taskTag, int progress) {
    }

    /**
     * callback when one of downloads is success
     *
     * @param taskTag DownloadTask TAG
     */
    @Override
    public void onDownloadSuccess(TaskTag taskTag) {
    }

    /**
     * callback when one of downloads is failed
     *
     * @param taskTag DownloadTask TAG
     * @param errorCode download error code
     */
    @Override
    public void onDownloadFail(TaskTag taskTag, int errorCode) {
    }

    /**
     * callback when download is retry
     *
     * @param taskTag DownloadTask TAG
     */
    @Override
    public void onDownloadRetry(TaskTag taskTag) {
    }

    /**
     * callback when all downloads is paused
     *
     * @param sceneId downloadTask scene id which set when download pkg
     */
    public void onAllDownloadsPause(int sceneId) {
    }

    /**
     * callback when all downloads are success
     *
     * @param taskTag InstallTask TAG
     */
    @Override
    public void onInstallSuccess(TaskTag taskTag) {
    }

    /**
     * callback when one of DownloadTask install is failed
     *
     * @param taskTag InstallTask TAG
     * @param errorCode install error code
     */
    @Override
    public void onInstallFail(TaskTag taskTag, int errorCode) {
    }

    /**
     * callback when one of DownloadTask is success and will pass DownloadPkgInfo to DownloadManager to install
     *
     * @param taskTag TAG of download task
     * @param pkgInfo DownloadPkgInfo of the pkg belong to download task that is success
     */
    @Override
    public void onInstallNotify(TaskTag taskTag, DownloadPkgInfo pkgInfo) {
    }
}
