/*
 * Loads X.509 certificates from an app asset and uses them to install a process-wide TLS socket
 * factory for HttpsURLConnection. getCert opens the asset through the application instance and
 * parses every certificate in it. checkDownloadServiceCerificate puts those certificates into a
 * fresh key store and builds a TLS context whose trust decisions go to HwX509TrustManagerEx. It
 * then wraps that context's factory in HwSSLSocketFactory and sets it as the HttpsURLConnection
 * default.
 */
package com.huawei.wearable.ota.protocol;

import android.annotation.SuppressLint;

import com.huawei.wearable.ota.WearableOtaApplication;
import com.huawei.wearable.ota.util.LocalLog;
import com.huawei.wearable.ota.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * keystore utils
 *
 */
@SuppressLint("LongLogTag")
public class HttpsKeyStoreUtils {
    private static final String TAG = "HttpsKeyStoreUtils";

    /**
     * Obtains all certificates in a file.
     *
     * @param cerFilePath certificate file path
     * @return the all certificates in file.
     */
    public static Collection<? extends Certificate> getCert(String cerFilePath) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(WearableOtaApplication.getInstance().getAssets().open(cerFilePath));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the stream, for example a whole PEM
            // chain, before returning, so closing the stream in finally does not affect the
            // result.
            return cf.generateCertificates(in);
        } catch (CertificateException | IOException e) {
            LocalLog.e(TAG, cerFilePath + "getCert->exception=");
        } finally {
            Utility.closeStreamS(in, "getCert");
        }
        // Reached on any open or parse failure; callers treat null as no certificates and skip
        // filling the store.
        return null;
    }

    /**
     * check download service Cerification
     *
     * @param hostUrl host
     * @return cer change result
     */
    public static boolean checkDownloadServiceCerificate(String hostUrl) {
        try {
            // 获取数字证书, 初始化
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            LocalLog.i(TAG, "doPostRequest KeyStore is " + "MyselfCAKeystore.");
            try {
                trustStore.load(null, null);
                // Certificates are stored under aliases "0", "1", ... in file order, the same
                // scheme the Apache client factory uses.
                Collection<? extends Certificate> value = HttpsKeyStoreUtils.getCert("cer.pem");
                if (value != null) {
                    Iterator<? extends Certificate> it = value.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        trustStore.setCertificateEntry(Integer.toString(index), it.next());
                        index += 1;
                    }
                }
                LocalLog.i(TAG, "doPostRequest is " + "cer.pem");
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
                // Failure to fill the store is only logged; the context below is still built over
                // whatever entries the store holds.
                LocalLog.e(TAG, "doPostRequest->exception ");
            }
            // HwX509TrustManagerEx throws NoSuchAlgorithmException when the factory yields no
            // trust managers; that lands in the outer catch and the method returns false.
            sslContext.init(null, new TrustManager[] {
                    new HwX509TrustManagerEx(trustStore)
            }, new SecureRandom());

            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            if (socketFactory == null) {
                LocalLog.e(TAG, "socketFactory is null error!");
                return false;
            }
            // set SSL
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(new HwSSLSocketFactory(socketFactory).getOpenSSLSocketFactory());
            return true;
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            LocalLog.e(TAG, "checkDownloadServiceCerificate->exception=");
        }
        return false;
    }
}
