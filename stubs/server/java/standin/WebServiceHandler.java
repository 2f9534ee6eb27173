package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

/** Placeholder: to be written. */
public class WebServiceHandler implements HttpHandler {
    boolean serves(String path) {
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 404, null, null);
    }
}
