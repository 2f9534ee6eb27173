/*
 * Supplies TLS sockets made by a private SSLContext whose trust managers come from the given trust
 * store through SSLSocketHelper.initSslSocket. Every createSocket overload asks that context's own
 * factory for the socket. It then narrows the socket to SSLSocketHelper's protocol list and its
 * runtime-supported cipher list before returning it. The context must be initialized in the
 * constructor before any socket is made, because SSLContext.getSocketFactory throws on an
 * uninitialized context.
 */
package com.dalnetix.drivesmart.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactoryDownloader extends SSLSocketFactory {
    /**
     * Created together with the instance, and SSLContext.getInstance can throw
     * NoSuchAlgorithmException, so every constructor has to declare that exception.
     */
    SSLContext sslContext = SSLContext.getInstance ("TLS");
    
    /**
     * Fills sslContext with trust managers built from truststore; any failure stops construction,
     * so no instance exists with an unusable context.
     */
    public MySSLSocketFactoryDownloader (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        SSLSocketHelper.initSslSocket (truststore, sslContext);
    }
    
    @Override
    public String[] getDefaultCipherSuites () {
        // Reports no suites here; the suites actually used are set on each socket inside
        // createSocket.
        return new String[0];
    }
    
    @Override
    public String[] getSupportedCipherSuites () {
        return new String[0];
    }
    
    @Override
    public Socket createSocket (Socket s, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl_socket;
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        ssl_socket = (SSLSocket) sslContext.getSocketFactory ().createSocket (s, host, port, autoClose);

        // Protocols and suites are set before any I/O, so the first handshake already uses them.
        ssl_socket.setEnabledProtocols (SSLSocketHelper.GetProtocolList());
        ssl_socket.setEnabledCipherSuites (SSLSocketHelper.GetCipherList());

        return ssl_socket;
    }
    
    @Override
    public Socket createSocket (String host, int port) throws IOException, UnknownHostException {
        SSLSocket ssl_socket;
        // Opens a new connection to host and port; the cast holds because an SSLContext's factory
        // makes SSLSocket instances.
        ssl_socket = (SSLSocket) sslContext.getSocketFactory ().createSocket (host, port);

        ssl_socket.setEnabledProtocols (SSLSocketHelper.GetProtocolList());
        ssl_socket.setEnabledCipherSuites (SSLSocketHelper.GetCipherList());

        return ssl_socket;
    }
    
    @Override
    public Socket createSocket (String host, int port, InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        SSLSocket ssl_socket;
        ssl_socket = (SSLSocket) sslContext.getSocketFactory ().createSocket (host, port);

        ssl_socket.setEnabledProtocols (SSLSocketHelper.GetProtocolList());
        ssl_socket.setEnabledCipherSuites (SSLSocketHelper.GetCipherList());

        return ssl_socket;
    }
    
    @Override
    public Socket createSocket (InetAddress host, int port) throws IOException {
        SSLSocket ssl_socket;
        // Same steps as the host-name overload, but the peer is given as an already resolved
        // address.
        ssl_socket = (SSLSocket) sslContext.getSocketFactory ().createSocket (host, port);
        
        ssl_socket.setEnabledProtocols (SSLSocketHelper.GetProtocolList());
        ssl_socket.setEnabledCipherSuites (SSLSocketHelper.GetCipherList());
        
        return ssl_socket;
    }
    
    @Override
    public Socket createSocket (InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        SSLSocket ssl_socket;
        ssl_socket = (SSLSocket) sslContext.getSocketFactory ().createSocket (address, port);
        
        ssl_socket.setEnabledProtocols (SSLSocketHelper.GetProtocolList());
        ssl_socket.setEnabledCipherSuites (SSLSocketHelper.GetCipherList());
        
        return ssl_socket;
    }
}
