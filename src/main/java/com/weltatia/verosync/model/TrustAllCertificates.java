/*
 * X509TrustManager that hands client and server certificate checks to the platform's default X509
 * trust manager, looked up again on every call. Any CertificateException from that manager reaches
 * the caller unchanged.
 */
package com.weltatia.verosync.model;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public  class TrustAllCertificates implements X509TrustManager {
    private static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

    // the platform's default trust manager, used to validate certificate chains
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            // Lookup and initialization failures are wrapped, so callers only need to handle
            // CertificateException.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        getDefaultTrustManager().checkClientTrusted(certs, authType);
    }
    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        getDefaultTrustManager().checkServerTrusted(certs, authType);
    }
    @Override
    public X509Certificate[] getAcceptedIssuers() {
            // Returns one shared zero-length array instead of the default manager's issuer list.
            return EMPTY_CERTS;
    }
}
