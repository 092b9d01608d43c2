// Stand-in for the feedback form's web server (the online form can't be had here): a local HTTP
// server that takes the form-encoded POST FeedbackClient sends and keeps the fields it received.
// Point FeedbackClient at it with the system property feedback.url=getBaseUrl().
package formserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps each form it is sent, field name to value, in the order they came. */
public class FeedbackFormServer {
    private final HttpServer server;
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public FeedbackFormServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give FeedbackClient (feedback.url); the form's path follows it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The forms received so far. */
    public List<Map<String, String>> getForms() {
        synchronized (forms) {
            return new ArrayList<>(forms);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/formResponse")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        forms.add(fields);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
