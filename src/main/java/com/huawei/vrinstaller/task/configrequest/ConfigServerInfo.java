/*
 * Holds one record from the config server reply: version, signature, download URL and file id. The
 * values are set once in the constructor and exposed through getters, with no setters.
 */
package com.huawei.vrinstaller.task.configrequest;

/**
 * config server info
 *
 */
public class ConfigServerInfo {
    private String mVersion;

    private String mSignature;

    private String mDownloadUrl;

    private String mFileId;

    /**
     * Package-private; takes the download URL before the file id.
     */
    ConfigServerInfo(String version, String signature, String downloadUrl, String fileId) {
        mVersion = version;
        mSignature = signature;
        mDownloadUrl = downloadUrl;
        mFileId = fileId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getVersion() {
        return mVersion;
    }
}
