/*
 * Mutable holder for one package's download description, filled through setters and read back
 * through getters. ConfigUpdateTask reads the package name, app name and version code from it to
 * decide whether an app needs installing or updating. Fields start as null, the version code
 * starts as 0, and the source starts as PKG_SOURCE_UNKNOWN until set. No checks tie mVersion to
 * mVersionCode. toString leaves out the URL and the SHA-256 value.
 */
package com.huawei.vrinstaller.task.download;

import com.huawei.vrinstaller.common.constants.ApkConstants;

/**
 * DownloadPkgInfo
 */
public class DownloadPkgInfo {
    private String mAppName;

    private String mPackageName;

    private String mUrl;

    private String mSha256;

    private String mVersion;

    private int mVersionCode;

    /**
     * Kept as a string; nothing here parses it.
     */
    private String mSize;

    private String mPkgSource = ApkConstants.PKG_SOURCE_UNKNOWN;

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPkgSource() {
        return mPkgSource;
    }

    public String getSha256() {
        return mSha256;
    }

    public String getSize() {
        return mSize;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setPkgSource(String pkgSource) {
        mPkgSource = pkgSource;
    }

    public void setSha256(String sha256) {
        mSha256 = sha256;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    public String toString() {
        return "DownloadPkgInfo { mAppName = " + mAppName
            + ", mPackageName = " + mPackageName
            + ", mVersion = " + mVersion
            + ", mVersionCode = " + mVersionCode
            + ", mSize = " + mSize
            + ", mPkgSource = " + mPkgSource
            + " }";
    }
}
