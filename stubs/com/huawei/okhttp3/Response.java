/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.Response: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.io.Closeable;

public class Response implements Closeable {
    private final okhttp3.Response mResponse;

    Response(okhttp3.Response response) {
        mResponse = response;
    }

    public boolean isSuccessful() {
        return mResponse.isSuccessful();
    }

    public int code() {
        return mResponse.code();
    }

    public ResponseBody body() {
        okhttp3.ResponseBody body = mResponse.body();
        return body == null ? null : new ResponseBody(body);
    }

    @Override
    public void close() {
        mResponse.close();
    }
}
