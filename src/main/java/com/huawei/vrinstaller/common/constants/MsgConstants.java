/*
 * Numbers the messages passed between stages. Each stage takes its own block of ten: 0 starts the
 * server request, 10s are for config, 20s for package info, 30s for downloads, 40s for installs
 * and 50s for decompression. All eighteen values differ, so one handler can tell every message
 * apart.
 */
package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to message codes
 **/
public class MsgConstants {
    public static final int MSG_START_TO_REQUEST_SERVER = 0;

    public static final int MSG_PKGINFO_AVAILABLE = 20;

    public static final int MSG_POSTPROCESS_AFTER_OBTAIN_PKGINFOS = 21;

    public static final int MSG_NOT_OBTAIN_ANY_PKGINFO = 22;

    public static final int MSG_DOWNLOAD_INFO_AVAILABLE = 23;

    /**
     * Config stage: getting, downloading, building and saving the config, with success at 13 and
     * failure at 14.
     */
    public static final int MSG_GET_CONFIG_FAIL = 10;

    public static final int MSG_DOWNLOAD_CONFIG_FILE_FAIL = 11;

    public static final int MSG_GENERATE_FINAL_CONFIG_FAIL = 12;

    public static final int MSG_SAVE_CONFIG_SUCCESS = 13;

    public static final int MSG_SAVE_CONFIG_FAIL = 14;

    public static final int MSG_DOWNLOAD_FAIL = 30;

    public static final int MSG_DOWNLOADING = 31;

    /**
     * Message that asks whether to continue a download; 33 is the matching continue message.
     */
    public static final int MSG_DOWNLOAD_IF_CONTINUE = 32;

    public static final int MSG_DOWNLOAD_CONTINUE = 33;

    public static final int MSG_UNCOMPRESS_SUCCESS = 50;

    public static final int MSG_UNCOMPRESS_FAIL = 51;

    public static final int MSG_INSTALL_SUCCESS = 40;

    public static final int MSG_INSTALL_FAIL = 41;

    private MsgConstants() {
    }
}
