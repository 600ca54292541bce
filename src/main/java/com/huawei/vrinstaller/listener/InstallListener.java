package com.huawei.vrinstaller.listener;

import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

/**
 * Install rpk listener.
 */
public interface InstallListener {
    /**
     * callback when all downloads are success
     *
     * @param taskTag TAG of download task
     */
    void onInstallSuccess(TaskTag taskTag);

    /**
     * callback when one of DownloadTask install is failed
     *
     * @param taskTag TAG of download task
     * @param installErrorStage install error stage
     */
    void onInstallFail(TaskTag taskTag, int installErrorStage);

    /**
     * callback when one of DownloadTask is success and will pass DownloadPkgInfo to DownloadManager to install
     *
     * @param taskTag TAG of download task
     * @param downloadPkgInfo DownloadPkgInfo of the pkg belong to download task that is success
     */
    void onInstallNotify(TaskTag taskTag, DownloadPkgInfo downloadPkgInfo);
}
