/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.Callback: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
