/*
 * Describes a file to download by pairing a tag and a size with a ConfigServerInfo, whose fields
 * the getters read through on each call.
 */
package com.huawei.vrinstaller.task.configrequest;

/**
 * file information for download
 *
 */
public class DownloadFileInfo {

    private ConfigServerInfo mConfigServerInfo;

    private long mSize;

    private String mTag;

    /**
     * serverInfo must be non-null, since every getter except getSize and getTag dereferences it.
     */
    public DownloadFileInfo(String tag, ConfigServerInfo serverInfo, long tagSize) {
        mTag = tag;
        mConfigServerInfo = serverInfo;
        mSize = tagSize;
    }

    /**
     * The file name is the server record's file id.
     */
    public String getFileName() {
        return mConfigServerInfo.getFileId();
    }

    public String getSignature() {
        return mConfigServerInfo.getSignature();
    }

    public long getSize() {
        return mSize;
    }

    public String getTag() {
        return mTag;
    }

    public String getUrl() {
        return mConfigServerInfo.getDownloadUrl();
    }

    public String getVersion() {
        return mConfigServerInfo.getVersion();
    }
}
