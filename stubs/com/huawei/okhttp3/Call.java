/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.Call: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.io.IOException;

public class Call {
    private final okhttp3.Call mCall;

    Call(okhttp3.Call call) {
        mCall = call;
    }

    public Response execute() throws IOException {
        return new Response(mCall.execute());
    }

    public void enqueue(final Callback callback) {
        mCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                callback.onResponse(Call.this, new Response(response));
            }
        });
    }
}
