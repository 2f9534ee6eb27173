package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tag vendor's CDN and hit endpoints. GET /mobile/<site>/<container>.xml answers the container
 * configuration: one set with setConfiguration, else the published file stubs/server/tags/mobile/...
 * Every other request is a hit, answered 204. Every request (configurations and hits) is recorded
 * as host + path + query.
 */
public class TagHandler implements HttpHandler {

    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Publishes a configuration in place of the file's (null: the file again). */
    public void setConfiguration(int siteID, int containerID, String configuration) {
        String path = "/mobile/" + siteID + "/" + containerID + ".xml";
        if (configuration == null) {
            configurations.remove(path);
        } else {
            configurations.put(path, configuration);
        }
    }

    /** The requests received so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        }
        if (path.matches("/mobile/[0-9]+/[0-9]+\\.xml")) {
            String configuration = configurations.get(path);
            File file = new File(StandInServer.baseDir(), "tags" + path);
            if (configuration == null && file.isFile()) {
                configuration = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            if (configuration == null) {
                StandInServer.send(exchange, 404, null, null);
            } else {
                StandInServer.send(exchange, 200, "text/xml; charset=utf-8", configuration.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            StandInServer.send(exchange, 204, null, null);
        }
    }
}
