/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.Dispatcher: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


public class Dispatcher {
    final okhttp3.Dispatcher mDispatcher = new okhttp3.Dispatcher();

    public void setMaxRequests(int maxRequests) {
        mDispatcher.setMaxRequests(maxRequests);
    }
}
