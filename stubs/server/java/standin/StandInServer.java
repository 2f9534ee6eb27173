/*
 * Stand-in for the servers the app talks to (not project code): the app's web service, the trip-data
 * gateway and the tag CDN / hit endpoints, in one small program. HTTP on 127.0.0.1:80, HTTPS on
 * 127.0.0.1:443 with the committed key pair (server.p12). The JVM option -Djdk.net.hosts.file=stubs/server/hosts
 * maps the hosts the code names to this machine. Tests and the start run it in-process; main() runs it alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static StandInServer running;

    public final WebServiceHandler webService = new WebServiceHandler();
    public final GatewayHandler gateway = new GatewayHandler();
    public final TagHandler tags = new TagHandler();
    /** Each request's method and URI as they arrived, as a server's access log keeps them. */
    public final List<String> accessLog = new java.util.concurrent.CopyOnWriteArrayList<>();

    private HttpServer http;
    private HttpsServer https;

    /**
     * Starts the stand-in (or returns the one that runs). Robolectric loads this class once per sandbox, so the
     * ports are held JVM-wide in a system property: a sandbox whose server isn't the bound one takes the ports over.
     */
    public static synchronized StandInServer start() throws Exception {
        Object[] bound = (Object[]) System.getProperties().get("standin.servers");
        if (running == null || bound == null || bound[0] != running.http) {
            if (bound != null) {
                ((HttpServer) bound[0]).stop(0);
                ((HttpServer) bound[1]).stop(0);
            }
            StandInServer server = running != null ? running : new StandInServer();
            server.listen();
            System.getProperties().put("standin.servers", new Object[] {server.http, server.https});
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on 127.0.0.1:80 and :443");
    }

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::route);
            server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            server.start();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            HttpHandler handler;
            if (path.startsWith("/ws/")) {
                handler = webService;
            } else if (gateway.serves(path)) {
                handler = gateway;
            } else {
                handler = tags;
            }
            handler.handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(baseDir(), "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** stubs/server, found from the working directory (the project root under Maven). */
    static File baseDir() {
        return new File(System.getProperty("standin.dir", "stubs/server"));
    }

    // ---- helpers shared by the handlers ----

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** Query or form parameters, decoded. */
    public static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(java.net.URLDecoder.decode(key, StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
