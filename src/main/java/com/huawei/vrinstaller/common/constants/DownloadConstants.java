/*
 * Sets limits and codes for downloads: free space needed before a download path is created, retry
 * and concurrency caps, percentage progress bounds, and numeric failure reasons.
 */
package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to download module
 **/
public class DownloadConstants {
    /**
     * 1024 * 1024 = 1,048,576 bytes, that is one MiB.
     */
    public static final long SPACE_NEEDED_TO_CREATE_DOWNLOADPATH = 1024 * 1024;

    public static final int MAX_DOWNLOAD_RETRY_TIME = 3;

    public static final int MAX_CONCURRENT_DOWNLOAD_TASK_NUM = 3;

    // percentage
    public static final int PROGRESS_MIN = 0;

    public static final int PROGRESS_MAX = 100;

    /**
     * A step of 10 splits the 0 to 100 range into ten equal parts.
     */
    public static final int PROGRESS_INTERVAL = 10;

    /**
     * Text of the POSIX out-of-space error, ENOSPC, as it appears in a write failure message.
     */
    public static final String INSUFFICIENT_STORAGE = "write failed: ENOSPC";

    /**
     * Zero means no retry; 1 to 3 name the cause of a failure: network, storage or other.
     */
    public static final int DOWNLOAD_NOT_RETRY = 0;

    public static final int DOWNLOAD_FAIL_NETWORK_REASON = 1;

    public static final int DOWNLOAD_FAIL_INSUFFICIENT_STORAGE = 2;

    public static final int DOWNLOAD_FAIL_OTHER = 3;

    private DownloadConstants() {
    }
}
