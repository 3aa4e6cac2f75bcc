/*
 * Stand-in for the watch system's com.huawei.android.org.conscrypt.HwOpenSSLSocketFactoryImpl (not
 * served by any registry): wraps the given SSLSocketFactory and hands each socket it makes to
 * onCreateSocket. Each call writes one log line.
 */
package com.huawei.android.org.conscrypt;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Each createSocket overload sends the delegate's socket through created, which logs it and runs
 * the empty onCreateSocket hook. getOpenSSLSocketFactory returns this wrapper, so its sockets take
 * that path too, and cipher suites come from the delegate.
 */
public class HwOpenSSLSocketFactoryImpl extends SSLSocketFactory {
    private static final String TAG = "HwOpenSSLSocketFactory";

    private final SSLSocketFactory mDelegate;

    public HwOpenSSLSocketFactoryImpl(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    public SSLSocketFactory getOpenSSLSocketFactory() {
        Log.i(TAG, "getOpenSSLSocketFactory");
        return this;
    }

    protected void onCreateSocket(Socket socket) {
    }

    private Socket created(Socket socket) {
        Log.i(TAG, "createSocket " + socket);
        onCreateSocket(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return created(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return created(mDelegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return created(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return created(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return created(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return created(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
