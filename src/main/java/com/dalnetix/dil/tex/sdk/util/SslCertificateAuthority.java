/*
 * Builds a trust store that holds one certificate read from the stream, then installs a TLS socket
 * factory built on it as the default for every HttpsURLConnection opened afterwards. The steps run
 * in a fixed order: parse the certificate, load an empty key store, add the entry, build the trust
 * managers, build the context, install the factory. A failure at any step before the last leaves
 * the previous default in place and is only logged.
 */
package com.dalnetix.dil.tex.sdk.util;

import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes HTTPS connections trust the gateway's certificate authority.
 */
public class SslCertificateAuthority {

    /**
     * Sets the process-wide default HTTPS socket factory to one that trusts the given X.509
     * certificate (PEM or DER). A null stream or a certificate that can't be read changes nothing.
     */
    public static void setCustomCertificateAuthority(InputStream caCert) {
        if (caCert == null) {
            return;
        }
        try {
            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caCert);
            caCert.close();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store; setCertificateEntry throws on a
            // store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            Log.e("SslCertificateAuthority", "Certificate authority not set", e);
        }
    }
}
