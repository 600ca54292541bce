package com.huawei.vrinstaller.okhttp;

/**
 * Settings for the OkHttp client that OkHttpManager builds. Connect, read and write timeouts are
 * in seconds, the keep-alive duration in minutes. What the caller does not set keeps its default.
 */
public class OkHttpClientParams {
    private static final int DEFAULT_MAX_REQUESTS = 64;

    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 5;

    private static final int DEFAULT_KEEP_ALIVE_DURATION = 5;

    private static final int DEFAULT_TIMEOUT = 10;

    private int mMaxRequests = DEFAULT_MAX_REQUESTS;

    private int mMaxIdleConnections = DEFAULT_MAX_IDLE_CONNECTIONS;

    private int mKeepAliveDuration = DEFAULT_KEEP_ALIVE_DURATION;

    private int mConnectTimeout = DEFAULT_TIMEOUT;

    private int mReadTimeout = DEFAULT_TIMEOUT;

    private int mWriteTimeout = DEFAULT_TIMEOUT;

    public int getMaxRequests() {
        return mMaxRequests;
    }

    public int getMaxIdleConnections() {
        return mMaxIdleConnections;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        mMaxIdleConnections = maxIdleConnections;
    }

    public int getKeepAliveDuration() {
        return mKeepAliveDuration;
    }

    public void setKeepAliveDuration(int keepAliveDuration) {
        mKeepAliveDuration = keepAliveDuration;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public int getWriteTimeout() {
        return mWriteTimeout;
    }
}
