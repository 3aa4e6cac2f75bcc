/*
 * Wraps a platform SSL socket factory and narrows the cipher suites of each socket handed to its
 * onCreateSocket hook. It drops any suite whose upper-cased name contains RC4, DES, MD5, NULL or
 * ANON. HttpsKeyStoreUtils builds it over a TLS context backed by the asset trust store and
 * installs it as the HttpsURLConnection default.
 */
package com.huawei.wearable.ota.protocol;

import android.annotation.SuppressLint;

import com.huawei.android.org.conscrypt.HwOpenSSLSocketFactoryImpl;
import com.huawei.wearable.ota.util.LocalLog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * ssl socket factory
 *
 */
@SuppressLint("LongLogTag")
public class HwSSLSocketFactory extends HwOpenSSLSocketFactoryImpl {
    private static final String TAG = "HwOucSSLSocketFactory";

    private static final String RC4_ALGORITHMS = "RC4";
    private static final String DES_ALGORITHMS = "DES";
    private static final String MD5_ALGORITHMS = "MD5";
    private static final String NULL_ALGORITHMS = "NULL";
    private static final String ANON_ALGORITHMS = "ANON";

    public HwSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
    }

    /**
     * Overrides the base class hook, so each socket passed in goes through the filter below.
     */
    protected void onCreateSocket(Socket socket) {
        setEnableSafeCipherSuites(socket);
    }

    private void setEnableSafeCipherSuites(Socket socket) {
        LocalLog.d(TAG, "enter setEnableSafeCipherSuites");

        if (!(socket instanceof SSLSocket)) {
            LocalLog.e(TAG, "socket is not instanceof SSLSocket");
            return;
        }

        SSLSocket sslSocket = (SSLSocket) socket;
        String[] enabledCipherSuites = sslSocket.getEnabledCipherSuites();
        // A null or empty enabled list is left unchanged.
        if (enabledCipherSuites == null || enabledCipherSuites.length == 0) {
            LocalLog.w(TAG, "Current enabled cipherSuites is invalid!");
            return;
        }

        List<String> safeCipherSuites = new ArrayList<>();
        for (String cipherSuite : enabledCipherSuites) {
            // Upper-casing with Locale.US keeps the test independent of the device locale and
            // catches lower-case parts such as TLS_DH_anon_WITH_AES_128_CBC_SHA. DES is a plain
            // substring, so TLS_RSA_WITH_3DES_EDE_CBC_SHA is dropped, while
            // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept.
            String uppCipherSuite = cipherSuite.toUpperCase(Locale.US);
            if (!uppCipherSuite.contains(RC4_ALGORITHMS) && !uppCipherSuite.contains(DES_ALGORITHMS)
                    && !uppCipherSuite.contains(MD5_ALGORITHMS) && !uppCipherSuite.contains(NULL_ALGORITHMS)
                    && !uppCipherSuite.contains(ANON_ALGORITHMS)) {
                safeCipherSuites.add(cipherSuite);
            }
        }
        // Kept suites retain their original spelling and order; if all are filtered out, the
        // socket gets an empty list.
        sslSocket.setEnabledCipherSuites(safeCipherSuites.toArray(new String[safeCipherSuites.size()]));
    }
}
