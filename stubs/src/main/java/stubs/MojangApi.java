// Stand-in for Mojang's profile API (https://api.mojang.com), which can't be reached here: it
// answers the two paths that UUIDFetcher asks from the name=uuid pairs it is given.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * {@code GET /users/profiles/minecraft/<name>} answers {@code {"id": <32 hex digits>, "name": ...}},
 * matching the name ignoring case; {@code GET /user/profiles/<uuid>/names} answers
 * {@code [{"name": ...}]}. An unknown name or UUID gets 204 with an empty body.
 */
public final class MojangApi {

    private MojangApi() {
    }

    /** Usage: {@code MojangApi <port> [name=uuid ...]}. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Mojang API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String... pairs) throws IOException {
        Map<UUID, String> profiles = new LinkedHashMap<>();
        for (String pair : pairs) {
            String[] parts = pair.split("=", 2);
            profiles.put(UUID.fromString(parts[1]), parts[0]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
            Map.Entry<UUID, String> found = profiles.entrySet().stream()
                    .filter(entry -> entry.getValue().equalsIgnoreCase(name)).findFirst().orElse(null);
            respond(exchange, found == null ? null : "{\"id\": \"" + found.getKey().toString().replace("-", "")
                    + "\", \"name\": \"" + found.getValue() + "\"}");
        });
        server.createContext("/user/profiles/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/user/profiles/".length()).replace("/names", "");
            String name = profiles.entrySet().stream()
                    .filter(entry -> entry.getKey().toString().replace("-", "").equalsIgnoreCase(id.replace("-", "")))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            respond(exchange, name == null ? null : "[{\"name\": \"" + name + "\"}]");
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        }
        exchange.close();
    }
}
