/*
 * Points the web services at the prod environment and checks that the pinned TLS setup accepts the
 * test server's certificate and rejects any other. popupVersion switches Config.ENVIRONMENT to
 * prod, reinitialises WebServices with a base URL and waits for the getPopupVersion callback,
 * whose error shows whether the connection succeeded. Config.ENVIRONMENT is static, so backToInt
 * resets it after each test. The refusal test starts a second HTTPS server with a freshly
 * generated key and counts its requests, which shows the handshake fails before any HTTP exchange.
 */
package com.dalnetix.drivesmart.security;

import static com.dalnetix.drivesmart.TestSupport.server;
import static com.dalnetix.drivesmart.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In prod the web services go through SSLSocketHelper's pinned factory (the shipped AXADriveProd.bks). */
@RunWith(RobolectricTestRunner.class)
public class PinnedProdPathTest {

    @After
    public void backToInt() {
        Config.ENVIRONMENT = "int";
    }

    static WebServices.ServiceError popupVersion(String baseUrl) throws Exception {
        Config.ENVIRONMENT = "prod";
        WebServices.initialize(RuntimeEnvironment.getApplication(), baseUrl);
        AtomicReference<WebServices.ServiceError> error = new AtomicReference<>();
        WebServices.getPopupVersion((type, e, response, json) -> error.set(e));
        // Every outcome, ServiceErrorNone included, is a non-null value, so the wait ends on
        // success and on failure alike.
        waitUntil(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void prodRequestCompletesWithTheShippedCertificate() throws Exception {
        // Makes sure the test server is running before the request is sent.
        server();
        assertEquals(WebServices.ServiceError.ServiceErrorNone, popupVersion(Config.SERVER_URL_PROD));
    }

    @Test
    public void prodImageComesThroughThePinnedDownloaderFactory() throws Exception {
        server();
        // As ImageDownloader opens an https image in prod.
        javax.net.ssl.HttpsURLConnection image = (javax.net.ssl.HttpsURLConnection)
                new java.net.URL(Config.SERVER_URL_PROD + "getBadgeImage?density=xhdpi&size=small&id=1").openConnection();
        // Replaces the default factory with the image downloader's own pinned factory.
        image.setSSLSocketFactory(SSLSocketHelper.newSslSocketFactoryImagesDownloader());
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception {
        File store = File.createTempFile("other", ".p12");
        // keytool must create the keystore itself, because an existing empty file is not a valid
        // store.
        store.delete();
        // Generates a self-signed RSA key for prod.example, valid for two days, in a PKCS12 store.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "other",
                "-keyalg", "RSA", "-dname", "CN=prod.example", "-ext", "SAN=dns:prod.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port.
        HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(context));
        AtomicInteger requests = new AtomicInteger();
        other.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A request that got through would receive a 404, but it would also be counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            String url = "https://prod.example:" + other.getAddress().getPort() + "/ws/3_0/";
            assertEquals(WebServices.ServiceError.ServiceErrorConnection, popupVersion(url));
            // No request was counted, so the connection failed during the handshake, before any
            // HTTP exchange.
            assertEquals(0, requests.get());
        } finally {
            // Stops the server at once and removes the keystore, even when an assertion fails.
            other.stop(0);
            store.delete();
        }
    }
}
