/*
 * Lazily builds one shared Apache HttpClient whose https scheme uses a TLS socket factory that
 * trusts the certificates read from the asset cer.pem, strips RC4 cipher suites from the sockets
 * it creates and checks host names strictly. getHttpClient creates an empty trust store and hands
 * it to SSLSocketFactoryEx. It then registers that factory for port 443 next to a plain factory
 * for port 80, and caches the resulting client in a static field under a lock. SSLSocketFactoryEx
 * fills the store through HttpsKeyStoreUtils.getCert and wraps it in HwX509TrustManagerEx, so
 * certificate checks go to the platform's default trust manager over that store.
 */
package com.huawei.wearable.ota.protocol;

import android.annotation.SuppressLint;

import com.huawei.wearable.ota.util.LocalLog;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * https cient helper
 *
 */
@SuppressLint("LongLogTag")
public class HttpsClientHelper {
    private static final String TAG = "HttpsClientHelper";

    // trusted certificates file in assets
    private static final String CER_NAME = "cer.pem";
    /**
     * Guards the lazy creation in getHttpClient, so threads calling it at the same time get one
     * client built rather than several.
     */
    private static final Object LOCK_OBJECT = new Object();
    /**
     * Set by a successful build and then reused by every later call; a failed build leaves it
     * null.
     */
    private static HttpClient httpClient = null;

    /**
     * constructor
     */
    private HttpsClientHelper() {

    }

    /**
     * get http client
     *
     * @return http client
     */
    public static HttpClient getHttpClient() {
        synchronized (LOCK_OBJECT) {
            if (httpClient == null) {
                try {
                    // The store starts empty here; the factory constructor reinitializes it and
                    // adds the asset certificates, so its entries come from cer.pem.
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);

                    SSLSocketFactoryEx sf = new SSLSocketFactoryEx(
                            trustStore);
                    // createSocket calls this verifier after layering TLS over a socket, so the
                    // server certificate must match the requested host under strict rules.
                    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                    BasicHttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
                    // With expect-continue on, a request body is held back until the server
                    // answers the headers with a 100 response.
                    HttpProtocolParams.setUseExpectContinue(params, true);

                    // The three limits here are each 10 * 1000 = 10000 ms: waiting for a free
                    // pooled connection, establishing the TCP connection, and waiting for data on
                    // an open socket.
                    ConnManagerParams.setTimeout(params, 10 * 1000L);
                    HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 10 * 1000);

                    SchemeRegistry schReg = new SchemeRegistry();
                    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    // Only https URLs go through sf with its trust store and cipher filter; http
                    // URLs use a plain socket.
                    schReg.register(new Scheme("https", sf, 443));

                    // The thread-safe connection manager lets the single cached client be shared
                    // by callers on different threads.
                    ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
                    httpClient = new DefaultHttpClient(conMgr, params);
                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                        | KeyManagementException | UnrecoverableKeyException e) {
                    LocalLog.e(TAG, "HttpsClientHelper exception is: ");
                    // On failure a DefaultHttpClient with library defaults is returned and not
                    // cached, so the next call attempts the full build again.
                    return new DefaultHttpClient();
                }
            }
            return httpClient;
        }
    }

    /**
     * inner class
     */
    private static class SSLSocketFactoryEx extends SSLSocketFactory {
        /**
         * Field initializers run after super(trustStore) returns, so this context exists before
         * the constructor body initializes it; a missing TLS provider surfaces as the
         * constructor's NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * constructor
         *
         * @param trustStore trustStore
         * @throws NoSuchAlgorithmException exception
         * @throws KeyManagementException exception
         * @throws KeyStoreException exception
         * @throws UnrecoverableKeyException exception
         */
        public SSLSocketFactoryEx(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The base class is built over the store as it is now; the sockets returned by the
            // overrides below come from this class's own sslContext instead.
            super(trustStore);
            try {
                // Reinitializing empties the store before certificates are added under aliases
                // "0", "1", ... in file order, e.g. a file with two certificates yields entries 0
                // and 1.
                trustStore.load(null, null);
                Collection<? extends Certificate> value = HttpsKeyStoreUtils.getCert(CER_NAME);
                if (value != null) {
                    Iterator<? extends Certificate> it = value.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        trustStore.setCertificateEntry(Integer.toString(index), it.next());
                        index += 1;
                    }
                }

                LocalLog.d(TAG, "SSLSocketFactoryEx is " + CER_NAME);
            } catch (IOException | NoSuchAlgorithmException e) {
                LocalLog.e(TAG, "SSLSocketFactoryEx->IOException || NoSuchAlgorithmException");
            } catch (CertificateException | KeyStoreException e) {
                LocalLog.e(TAG, "SSLSocketFactoryEx->CertificateException || KeyStoreException");
            }

            LocalLog.d(TAG, "SSLSocketFactoryEx sslContext init");
            // Null key managers means no client certificate is offered; trust decisions go to
            // HwX509TrustManagerEx over the filled store.
            this.sslContext.init(null, new TrustManager[] {
                    new HwX509TrustManagerEx(trustStore)
            }, new SecureRandom());
        }

        /**
         * create socket
         *
         * @param socket input socket
         * @param host host
         * @param port port
         * @param autoClose close flag
         * @return socket
         * @throws IOException exception
         * @throws UnknownHostException exception
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            // Layers TLS over an already connected socket and removes RC4 suites before the
            // verifier below looks at the session.
            SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
            setEnableSafeCipherSuites(sslSocket);
            // as the base class does on this path: the certificate must name the host
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; filtering now means the reduced suite list is in
            // place when it is later connected.
            SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket();
            setEnableSafeCipherSuites(sslSocket);
            return sslSocket;
        }

        /**
         * enable safe cipher suites
         *
         * @param sslSocket sslSocket
         */
        public static void setEnableSafeCipherSuites(SSLSocket sslSocket) {
            LocalLog.d(TAG, "enter setEnableSafeCipherSuites");
            // Matching is a case-sensitive substring test: TLS_ECDHE_RSA_WITH_RC4_128_SHA is
            // dropped, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept, and kept suites stay in
            // their original order.
            final String cipherSuiteKey = "RC4";
            String[] currentCipherSuites = sslSocket.getEnabledCipherSuites();
            LocalLog.d(TAG, " current EnabledCipherSuites size" + currentCipherSuites.length);
            List<String> safeCipherSuites = new ArrayList<>();
            for (String cipherSuite : currentCipherSuites) {
                if (!cipherSuite.contains(cipherSuiteKey)) {
                    safeCipherSuites.add(cipherSuite);
                }
            }
            LocalLog.d(TAG, "get safe EnabledCipherSuites list size =" + safeCipherSuites.size());
            String[] tmp = safeCipherSuites.toArray(new String[safeCipherSuites.size()]);
            LocalLog.d(TAG, "get safe EnabledCipherSuites Array length =" + tmp.length);
            // If every enabled suite contains RC4, the socket is left with an empty suite list.
            sslSocket.setEnabledCipherSuites(tmp);
        }
    }
}
