/*
 * Stand-in for the phone maker's secure SSL library class
 * com.huawei.secure.android.common.ssl.SecureSSLSocketFactory. It hands on to JSSE's default SSL
 * context (which trusts what javax.net.ssl.trustStore names), and to the served OkHttp's hostname
 * checks.
 */
package com.huawei.secure.android.common.ssl;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

public class SecureSSLSocketFactory extends SSLSocketFactory {
    public static final HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = OkHostnameVerifier.INSTANCE;

    private final SSLSocketFactory mFactory;

    private SecureSSLSocketFactory(SSLSocketFactory factory) {
        mFactory = factory;
    }

    /**
     * The context goes unused here, while the library's own class builds its trust from root
     * certificates it reads through the context.
     */
    public static SecureSSLSocketFactory getInstance(Context context)
            throws IOException, GeneralSecurityException, IllegalAccessException {
        return new SecureSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
