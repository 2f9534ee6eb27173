/*
 * Builds TLS socket factories that trust only the certificates in a bundled key store asset, and
 * supplies the protocol and cipher lists those factories enable on each socket. initSslSocket
 * wraps the platform trust manager built from the store so that each check is logged and then
 * delegated, and it initializes the caller's SSLContext with that wrapper. Each factory method
 * opens the asset twice: once to log the subject of one entry, and once to load the store that it
 * hands to the factory. Any failure while building a factory is rethrown as AssertionError.
 */
package com.dalnetix.drivesmart.security;

import android.util.Log;

import com.dalnetix.drivesmart.Application;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLSocketHelper {
	private static final String TAG = "SSLSocketHelper";

	public static void initSslSocket(KeyStore truststore,
			SSLContext sslContext) throws NoSuchAlgorithmException,
			KeyStoreException, KeyManagementException {
		// The default algorithm's factory, initialized with this store, yields trust managers that
		// accept chains leading to a certificate in the store.
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		TrustManager[] trustManagers = tmf.getTrustManagers();
		// Only the first trust manager is used, and the cast expects the default factory to have
		// returned an X509TrustManager.
		final X509TrustManager origTrustmanager = (X509TrustManager) trustManagers[0];

		// Each callback logs and then defers to origTrustmanager, so the decision on a chain is
		// made by the store-backed manager.
		TrustManager[] wrappedTrustManagers = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				Log.d(getClass().getSimpleName(), ": Validating AcceptedIssuers!!");
				return origTrustmanager.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
				try {
					Log.d(getClass().getSimpleName(), ": Validating Client trusted!!");
					origTrustmanager.checkClientTrusted(certs, authType);
				} catch (CertificateException e) {
					e.printStackTrace();
					// checkClientTrusted declares no checked exception, so a rejection is rethrown
					// as the unchecked AssertionError.
					throw new AssertionError(e);
				}
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					Log.d(getClass().getSimpleName(), ": Validating Server trusted!!");
					origTrustmanager.checkServerTrusted(certs, authType);
				} catch (CertificateExpiredException e) {
					Log.d(getClass().getSimpleName(), ": Certificate expired!!");
					e.printStackTrace();
					throw e;
				} catch (CertificateException e) {
					Log.d(getClass().getSimpleName(), ": Maybe certificate bypassed?");
					e.printStackTrace();
					throw e;
				} 
				catch (Exception e) {					
					Log.d(getClass().getSimpleName(), ": Unknown exception!!");
					e.printStackTrace();
					throw new AssertionError(e);
				}
			}
		} };
		// Null key managers and a null SecureRandom leave those to the installed providers'
		// defaults; only the trust managers are chosen here.
		sslContext.init(null, wrappedTrustManagers, null);
	}

	/**
	 * Returns the Apache HttpClient factory type, built by MySSLSocketFactory from the loaded
	 * store.
	 */
	public static SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = Application.getContext().getResources().getAssets().open("AXADriveProd.bks");

			try {
				// Initialize the keystore with the provided trusted certificates
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
				
				// If the alias is absent, getCertificate returns null and the log line below
				// throws; the catch turns that into AssertionError.
				Certificate ca = trusted.getCertificate("axags");
				
				Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				// Closed in finally so the asset stream is released even when loading fails.
				in.close();
			}

			// Pin the trusted certificates for SSL
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A second stream is opened because the first one has been read and closed.
			trustStore.load(Application.getContext().getResources().getAssets().open("AXADriveProd.bks"), "KEYSTORE_PASSWORD".toCharArray());

			return new MySSLSocketFactory(trustStore);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Same steps as newSslSocketFactory, but returns the javax.net.ssl factory type backed by
	 * MySSLSocketFactoryDownloader.
	 */
	public static javax.net.ssl.SSLSocketFactory newSslSocketFactoryImagesDownloader() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = Application.getContext().getResources().getAssets().open("AXADriveProd.bks");

			try {
				// Initialize the keystore with the provided trusted certificates
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
				
				Certificate ca = trusted.getCertificate("axags");
				
				Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				in.close();
			}

			// Pin the trusted certificates for SSL
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(Application.getContext().getResources().getAssets().open("AXADriveProd.bks"), "KEYSTORE_PASSWORD".toCharArray());

			return new MySSLSocketFactoryDownloader(trustStore);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
	
	public static String[] GetProtocolList() {
		// A new array is built on each call, so a caller that changes it affects no one else.
		String[] preferredProtocols = { "TLSv1.2" };
		return preferredProtocols;
	}
	
	public static String[] GetCipherList() {
		String[] preferredCiphers = 
			new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
			"TLS_RSA_WITH_AES_128_CBC_SHA",
			"TLS_RSA_WITH_AES_256_CBC_SHA",
			}; 
		
		// Only the suites this runtime supports: enabling one that it doesn't know throws.
		List<String> ciphers = new ArrayList<String>(Arrays.asList(preferredCiphers));
		// retainAll keeps the preferred order and drops every name the default factory does not
		// report; if none match, an empty array is returned.
		ciphers.retainAll(Arrays.asList(((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).getSupportedCipherSuites()));
		return ciphers.toArray(new String[0]);
	}
}
