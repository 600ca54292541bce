/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.FormBody: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


public class FormBody extends RequestBody {
    FormBody(okhttp3.FormBody body) {
        super(body);
    }

    public static class Builder {
        private final okhttp3.FormBody.Builder mBuilder = new okhttp3.FormBody.Builder();

        public Builder add(String name, String value) {
            mBuilder.add(name, value);
            return this;
        }

        public FormBody build() {
            return new FormBody(mBuilder.build());
        }
    }
}
