/*
 * Stand-in for the phone maker's copy of OkHttp, com.huawei.okhttp3.OkHttpClient: a thin class that hands
 * every call on to the served com.squareup.okhttp3:okhttp.
 */
package com.huawei.okhttp3;


import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class OkHttpClient {
    private final okhttp3.OkHttpClient mClient;

    OkHttpClient(okhttp3.OkHttpClient client) {
        mClient = client;
    }

    public Call newCall(Request request) {
        return new Call(mClient.newCall(request.mRequest));
    }

    public static class Builder {
        private final okhttp3.OkHttpClient.Builder mBuilder = new okhttp3.OkHttpClient.Builder();

        public Builder dispatcher(Dispatcher dispatcher) {
            mBuilder.dispatcher(dispatcher.mDispatcher);
            return this;
        }

        public Builder connectionPool(ConnectionPool connectionPool) {
            mBuilder.connectionPool(connectionPool.mPool);
            return this;
        }

        public Builder followRedirects(boolean followRedirects) {
            mBuilder.followRedirects(followRedirects);
            return this;
        }

        public Builder followSslRedirects(boolean followSslRedirects) {
            mBuilder.followSslRedirects(followSslRedirects);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            mBuilder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            mBuilder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            mBuilder.writeTimeout(timeout, unit);
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            mBuilder.hostnameVerifier(hostnameVerifier);
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            mBuilder.sslSocketFactory(sslSocketFactory, trustManager);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(mBuilder.build());
        }
    }
}
