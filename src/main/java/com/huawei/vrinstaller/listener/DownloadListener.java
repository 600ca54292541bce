package com.huawei.vrinstaller.listener;

import com.huawei.vrinstaller.task.common.TaskTag;

/**
 * Callback when download is not in silent mode.
 */
public interface DownloadListener {
    /**
     * callback when download progress updated
     *
     * @param taskTag DownloadTask TAG
     * @param progress download progress
     */
    void onDownloadProgress(TaskTag taskTag, int progress);

    /**
     * callback when all download pass to finish
     *
     * @param taskTag DownloadTask TAG
     */
    void onDownloadSuccess(TaskTag taskTag);

    /**
     * callback when one of downloads is failed
     *
     * @param taskTag DownloadTask TAG
     * @param errorCode download error code
     */
    void onDownloadFail(TaskTag taskTag, int errorCode);

    /**
     * callback when download is retry
     *
     * @param taskTag DownloadTask TAG
     */
    void onDownloadRetry(TaskTag taskTag);
}
