/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.Request: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


public class Request {
    final okhttp3.Request mRequest;

    Request(okhttp3.Request request) {
        mRequest = request;
    }

    public static class Builder {
        private final okhttp3.Request.Builder mBuilder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            mBuilder.url(url);
            return this;
        }

        public Builder addHeader(String name, String value) {
            mBuilder.addHeader(name, value);
            return this;
        }

        public Builder post(RequestBody body) {
            mBuilder.post(body.mBody);
            return this;
        }

        public Request build() {
            return new Request(mBuilder.build());
        }
    }
}
