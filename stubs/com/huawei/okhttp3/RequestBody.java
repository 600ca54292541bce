/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.RequestBody: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


public class RequestBody {
    final okhttp3.RequestBody mBody;

    RequestBody(okhttp3.RequestBody body) {
        mBody = body;
    }
}
