/*
 * Lazily builds one process-wide OkHttpClient and hands the same instance to every caller of
 * getStoreHttpClient. The first call fills an OkHttpClientParams with the pool size, keep-alive
 * and connect timeout, then createClientBuilder turns those params into a dispatcher, connection
 * pool, timeouts and hostname verifier. The two private helpers supply a socket factory and trust
 * manager, returning null instead of throwing when setup fails. The client is created and read
 * under one lock, so the first caller's Context decides how the TLS parts are set up.
 */
package com.huawei.vrinstaller.okhttp;

import android.content.Context;
import android.util.Log;

import com.huawei.okhttp3.ConnectionPool;
import com.huawei.okhttp3.Dispatcher;
import com.huawei.okhttp3.OkHttpClient;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.android.common.ssl.SecureX509TrustManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Manager for OkHttp.
 */
public class OkHttpManager {
    private static final String TAG = "VRInstaller_OKHttpManager";

    /**
     * The zero-length array serves only as the monitor that guards sOkHttpClient.
     */
    private static final byte[] LOCK = new byte[0];

    private static final int MAX_IDLE_CONNECTIONS = 8;

    /**
     * Counted in minutes, because the connection pool below is built with TimeUnit.MINUTES.
     */
    private static final int KEEP_ALIVE_DURATION = 10;

    /**
     * Counted in seconds, because connectTimeout below is given TimeUnit.SECONDS.
     */
    private static final int CONNECT_TIMEOUT_8 = 8;

    /**
     * Set once, on the first call, while LOCK is held, and never cleared, so later calls reuse it.
     */
    private static OkHttpClient sOkHttpClient = null;

    private OkHttpManager() {
    }

    /**
     * The context is used only by the call that builds the client, and any later call ignores its
     * own context.
     */
    public static OkHttpClient getStoreHttpClient(Context context) {
        Log.i(TAG, "enter getStoreHttpClient");
        synchronized (LOCK) {
            // The null check and the build happen inside the same lock, so two threads that arrive
            // together cannot both see null and create two clients.
            if (null == sOkHttpClient) {
                OkHttpClientParams okHttpClientParams = new OkHttpClientParams();
                okHttpClientParams.setMaxIdleConnections(MAX_IDLE_CONNECTIONS);
                okHttpClientParams.setKeepAliveDuration(KEEP_ALIVE_DURATION);
                okHttpClientParams.setConnectTimeout(CONNECT_TIMEOUT_8);
                sOkHttpClient = createClientBuilder(context, okHttpClientParams)
                        .followRedirects(true).followSslRedirects(true).build();
            }
            return sOkHttpClient;
        }
    }

    private static OkHttpClient.Builder createClientBuilder(Context context, OkHttpClientParams params) {
        Log.i(TAG, "enter createClientBuilder");
        Dispatcher dispatcher = new Dispatcher();
        // getStoreHttpClient sets no max requests, read timeout or write timeout, so these come
        // from whatever OkHttpClientParams holds by default.
        dispatcher.setMaxRequests(params.getMaxRequests());
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.dispatcher(dispatcher);
        okHttpClientBuilder.followRedirects(true);
        okHttpClientBuilder.followSslRedirects(true);
        // With the values set in getStoreHttpClient, up to 8 idle connections are kept, and each
        // is closed once it has been idle for 10 minutes.
        okHttpClientBuilder.connectionPool(new ConnectionPool(params.getMaxIdleConnections(),
                params.getKeepAliveDuration(), TimeUnit.MINUTES));
        okHttpClientBuilder.connectTimeout(params.getConnectTimeout(), TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(params.getReadTimeout(), TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(params.getWriteTimeout(), TimeUnit.SECONDS);
        okHttpClientBuilder.hostnameVerifier(SecureSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SSLSocketFactory secureSSLSocketFactory = getSecureSocketFactory(context);
        X509TrustManager secureTrustManager = getSecureTrustManager(context);
        // The factory and the trust manager are installed only as a pair. If either helper
        // returned null, nothing is set here and the builder keeps its default TLS setup.
        if (secureSSLSocketFactory != null && secureTrustManager != null) {
            okHttpClientBuilder.sslSocketFactory(secureSSLSocketFactory, secureTrustManager);
        }
        return okHttpClientBuilder;
    }

    private static SSLSocketFactory getSecureSocketFactory(Context context) {
        SSLSocketFactory secureSSLSocketFactory;
        try {
            // A failure is logged and turned into null instead of being thrown, so the client can
            // still be built.
            secureSSLSocketFactory = SecureSSLSocketFactory.getInstance(context);
        } catch (GeneralSecurityException | IllegalAccessException | IOException e) {
            secureSSLSocketFactory = null;
            Log.w(TAG, "getSecureSocketFactory exception, msg = " + e.getMessage());
        }
        return secureSSLSocketFactory;
    }

    private static X509TrustManager getSecureTrustManager(Context context) {
        X509TrustManager secureTrustManager;
        try {
            secureTrustManager = new SecureX509TrustManager(context);
        } catch (GeneralSecurityException | IOException e) {
            secureTrustManager = null;
            Log.w(TAG, "getSecureTrustManager exception, msg = " + e.getMessage());
        }
        return secureTrustManager;
    }
}
