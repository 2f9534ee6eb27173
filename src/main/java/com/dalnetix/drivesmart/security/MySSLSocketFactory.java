/*
 * Gives Apache HttpClient TLS sockets built from its own SSLContext, which
 * SSLSocketHelper.initSslSocket sets up from the truststore passed in. Both createSocket overrides
 * go to that context's factory, so every socket HttpClient opens through this class comes from it
 * rather than from the parent's setup.
 */
package com.dalnetix.drivesmart.security;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient socket factory whose sockets trust only the certificates of the given store.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Field initializers run after super(truststore) returns and before the constructor body, so
     * the context exists when initSslSocket fills it. The NoSuchAlgorithmException that
     * getInstance may throw is why the constructor declares it.
     */
    SSLContext sslContext = SSLContext.getInstance ("TLS");

    public MySSLSocketFactory (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super (truststore);
        SSLSocketHelper.initSslSocket (truststore, sslContext);
    }

    @Override
    public Socket createSocket (Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory ().createSocket (socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket () throws IOException {
        return sslContext.getSocketFactory ().createSocket ();
    }
}
