package com.huawei.wearable.ota.protocol;

import android.annotation.SuppressLint;

import com.huawei.wearable.ota.util.LocalLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager
 *
 */
@SuppressLint("LongLogTag")
public class HwX509TrustManagerEx implements X509TrustManager {
    /**
     * Delegates every check to the platform's default trust manager, built over the given store.
     */
    private static final String TAG = "HwX509TrustManagerEx";

    private X509TrustManager mFactTrustManager = null;

    /**
     * HwX509TrustManagerEx
     *
     * @param trustStore trust store
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public HwX509TrustManagerEx(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {
        // An empty store yields a manager that trusts no server certificate.
        TrustManagerFactory tFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tFactory.init(trustStore);
        TrustManager trustManagers[] = tFactory.getTrustManagers();

        // This is thrown as NoSuchAlgorithmException so that the callers' existing handlers cover
        // it.
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("None factory trust-manager found");
        }

        LocalLog.d(TAG, "HwX509TrustManagerEx  trustManagers length = " + trustManagers.length);
        // Only the first manager is used. It is cast on the assumption that the default algorithm
        // returns an X509TrustManager.
        mFactTrustManager = (X509TrustManager) trustManagers[0];
    }

    /**
     * Given the partial or complete chain provided by the peer,
     * build a certificate path to a trusted root and return if it can be validated and is trusted for client SSL
     * authentication based on the
     * authentication type.
     *
     * @param chain certificate chain
     * @param authType authentication type
     * @throws CertificateException Given the partial or complete chain TrustManager can not be validated.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LocalLog.d(TAG, "HwX509TrustManagerEx checkClientTrusted.");
        mFactTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Certification Verification
     *
     * @param chain certificate chain
     * @param authType authentication type
     * @throws CertificateException certificate Exception
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // chain must be non-null, because its length is read before delegation.
            LocalLog.d(TAG, "HwX509TrustManagerEx checkServerTrusted. cert.length = " + chain.length);
            mFactTrustManager.checkServerTrusted(chain, authType);
            LocalLog.d(TAG, "HwX509TrustManagerEx checkServerTrusted. checkServerTrusted finished.");
        } catch (CertificateException e) {
            LocalLog.e(TAG, "HwX509TrustManagerEx checkServerTrusted.CertificateException real error and throw it.");
            // The same exception is rethrown after logging, so an untrusted chain still fails the
            // handshake.
            throw e;
        }
    }

    /**
     * get AcceptedIssuers
     *
     * @return a non-null (possibly empty) array of acceptable CA issuer certifications.
     * Returns certifications that are trusted for AuthType authentication.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        LocalLog.d(TAG, "HwX509TrustManagerEx getAcceptedIssuers ");
        return mFactTrustManager.getAcceptedIssuers();
    }
}
