/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.ResponseBody: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class ResponseBody implements Closeable {
    private final okhttp3.ResponseBody mBody;

    ResponseBody(okhttp3.ResponseBody body) {
        mBody = body;
    }

    public InputStream byteStream() {
        return mBody.byteStream();
    }

    public long contentLength() {
        return mBody.contentLength();
    }

    public String string() throws IOException {
        return mBody.string();
    }

    @Override
    public void close() {
        mBody.close();
    }
}
