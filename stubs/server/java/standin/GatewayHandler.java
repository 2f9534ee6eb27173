/*
 * Stand-in for the trip-data gateway (https://gateway.example) that the trip-data SDK uploads to.
 *   PUT /data             gzipped JSON data point {client_id, app_name, trip_id, fixes:[...]}: the fixes are
 *                         stored under their trip; 204. A body without client_id or trip_id is refused (400).
 *   GET /score?trip_id=   {"trip_id", "score", "fixes", "events"}; 404 for a trip never uploaded.
 *   GET /routes           {"routes":[{"trip_id", "client_id", "app_name", "fixes", "start", "end"}]}
 * Score rule: 100 minus 10 for each stored fix that carries a driving event (acceleration, rotation or
 * speed), never below 0.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GatewayHandler implements HttpHandler {

    private static final List<String> DRIVING_EVENTS = Arrays.asList("acceleration", "rotation", "speed");

    private final ObjectMapper mapper = new ObjectMapper();
    /** trip id -> trip: client_id, app_name and its fixes in upload order. */
    private final Map<String, Map<String, Object>> trips = new LinkedHashMap<>();

    boolean serves(String path) {
        return path.equals("/data") || path.equals("/score") || path.equals("/routes");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/data") && method.equals("PUT")) {
            upload(exchange);
        } else if (path.equals("/score") && method.equals("GET")) {
            String tripId = StandInServer.params(exchange.getRequestURI().getRawQuery()).get("trip_id");
            Map<String, Object> score = score(tripId);
            if (score == null) {
                StandInServer.send(exchange, 404, null, null);
            } else {
                json(exchange, score);
            }
        } else if (path.equals("/routes") && method.equals("GET")) {
            json(exchange, routes());
        } else {
            StandInServer.send(exchange, 405, null, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = StandInServer.body(exchange);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Map<String, Object> point = mapper.readValue(body, Map.class);
        Object clientId = point.get("client_id");
        Object tripId = point.get("trip_id");
        if (clientId == null || tripId == null) {
            StandInServer.send(exchange, 400, "text/plain", "client_id and trip_id are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> fixes = (List<Map<String, Object>>) point.getOrDefault("fixes", new ArrayList<>());
        synchronized (trips) {
            Map<String, Object> trip = trips.computeIfAbsent(tripId.toString(), id -> {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("trip_id", id);
                t.put("client_id", clientId);
                t.put("app_name", point.get("app_name"));
                t.put("fixes", new ArrayList<Map<String, Object>>());
                return t;
            });
            ((List<Map<String, Object>>) trip.get("fixes")).addAll(fixes);
        }
        StandInServer.send(exchange, 204, null, null);
    }

    /** The trip's score by the rule at the top, or null when the trip was never uploaded. */
    public Map<String, Object> score(String tripId) {
        List<Map<String, Object>> fixes = fixes(tripId);
        if (fixes.isEmpty()) {
            return null;
        }
        int events = 0;
        for (Map<String, Object> fix : fixes) {
            Object names = fix.get("event");
            if (names instanceof List && ((List<?>) names).stream().anyMatch(DRIVING_EVENTS::contains)) {
                events++;
            }
        }
        Map<String, Object> score = new LinkedHashMap<>();
        score.put("trip_id", tripId);
        score.put("score", Math.max(0, 100 - 10 * events));
        score.put("fixes", fixes.size());
        score.put("events", events);
        return score;
    }

    /** {"routes": [...]}: each stored trip with its fix count and first and last fix times. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> routes() {
        List<Map<String, Object>> routes = new ArrayList<>();
        synchronized (trips) {
            for (Map<String, Object> trip : trips.values()) {
                List<Map<String, Object>> fixes = (List<Map<String, Object>>) trip.get("fixes");
                Map<String, Object> route = new LinkedHashMap<>();
                route.put("trip_id", trip.get("trip_id"));
                route.put("client_id", trip.get("client_id"));
                route.put("app_name", trip.get("app_name"));
                route.put("fixes", fixes.size());
                route.put("start", fixes.stream().mapToLong(f -> ((Number) f.get("timestamp")).longValue()).min().orElse(0));
                route.put("end", fixes.stream().mapToLong(f -> ((Number) f.get("timestamp")).longValue()).max().orElse(0));
                routes.add(route);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("routes", routes);
        return result;
    }

    /** A copy of the fixes stored for a trip (empty if none). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> fixes(String tripId) {
        synchronized (trips) {
            Map<String, Object> trip = trips.get(tripId);
            return trip == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) trip.get("fixes"));
        }
    }

    private void json(HttpExchange exchange, Object value) throws IOException {
        StandInServer.send(exchange, 200, "application/json", mapper.writeValueAsBytes(value));
    }
}
