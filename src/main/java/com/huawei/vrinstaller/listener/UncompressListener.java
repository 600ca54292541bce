package com.huawei.vrinstaller.listener;

import com.huawei.vrinstaller.task.common.TaskTag;

/**
 * Uncompress zip file listener.
 */
public interface UncompressListener {
    /**
     * callback when one of tasks is success and will pass pkgInfo to start install
     *
     * @param taskTag TAG of download task
     */
    void onUncompressNotify(TaskTag taskTag);

    /**
     * callback when uncompress to download is success
     *
     * @param taskTag TAG of uncompress task
     */
    void onUncompressSuccess(TaskTag taskTag);

    /**
     * callback when uncompress to download is failed
     *
     * @param taskTag TAG of uncompress task
     * @param zipPath path of uncompress zip
     */
    void onUncompressFail(TaskTag taskTag, String zipPath);
}
