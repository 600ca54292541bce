/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.ConnectionPool: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.util.concurrent.TimeUnit;

public class ConnectionPool {
    final okhttp3.ConnectionPool mPool;

    public ConnectionPool(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        mPool = new okhttp3.ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit);
    }
}
