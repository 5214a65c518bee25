package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the recorder scripts web service and the bot agent: serves
 * GET /recorder-scripts/{uuid} from {scriptsFolder}/{uuid}.groovy, and prints and keeps every
 * POST /statistics body.
 */
public class RpaServicesStub {
    public static final List<String> STATISTICS = new CopyOnWriteArrayList<>();

    /** args: port, scriptsFolder. */
    public static void main(String[] args) throws IOException {
        Path scripts = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/recorder-scripts/", exchange -> {
            String uuid = exchange.getRequestURI().getPath().substring("/recorder-scripts/".length());
            Path script = scripts.resolve(uuid + ".groovy");
            if (uuid.contains("/") || !Files.isRegularFile(script)) {
                respond(exchange, 404, "");
            } else {
                respond(exchange, 200, new Gson().toJson(Map.of("recorderScript", Files.readString(script))));
            }
        });
        server.createContext("/statistics", exchange -> {
            String statistics = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("statistics: " + statistics);
            STATISTICS.add(statistics);
            respond(exchange, 200, "");
        });
        server.start();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
