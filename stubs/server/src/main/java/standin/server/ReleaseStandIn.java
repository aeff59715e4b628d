// Part of the stand-in server written for this project's tests and runs: the release address that the
// plug-in's update check reads (set with -Dtherewards.release.url), serving the latest release as JSON.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request with {"name": name, "body": body}. Run on its own with
 * {@code java -cp standin-server-all.jar standin.server.ReleaseStandIn <port> <name> <body>}.
 */
public final class ReleaseStandIn {

    private ReleaseStandIn() {
    }

    /** Serves on 127.0.0.1 at the port (0 picks a free one); stop the returned server when done. */
    public static HttpServer start(int port, String name, String body) throws IOException {
        JsonObject release = new JsonObject();
        release.addProperty("name", name);
        release.addProperty("body", body);
        byte[] json = release.toString().getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Release " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
