package stubs.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the catalog server (servers/Production/catalog in assets/files/config.plist,
 * http://127.0.0.1:18080/catalog/). In the real service its sign-in, authenticate-account, grants
 * a paid subscription; this stand-in grants nothing. Every POST to catalog URL + action (the
 * form-encoded sign-in of AuthenticateNetworkManager and AccountClass included) is refused with
 * HTTP 200 and {"success":0,"error":{"type","description","details"}}, the reply those readers
 * show to the user. A GET gets an empty catalog, {"catalog":{"products":[],"categories":[]}}.
 */
public class CatalogStandInServer {

    /** The port named in config.plist. */
    public static final int PORT = 18080;

    private static HttpServer server;

    public static void start() throws IOException {
        start(PORT);
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/catalog/", CatalogStandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                reply = new JSONObject().put("catalog", new JSONObject()
                        .put("products", new JSONArray())
                        .put("categories", new JSONArray())).toString();
            } else {
                String message = action.equals("authenticate-account")
                        ? "This test server grants no subscription."
                        : "This test server does not serve \"" + action + "\".";
                JSONObject error = new JSONObject()
                        .put("type", "system")
                        .put("description", message)
                        .put("details", message);
                reply = new JSONObject().put("success", 0).put("error", error).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
