/*
 * Serves a banner folder over loopback HTTP under /sponsor/, choosing the reply by the last path
 * segment: identifier gives the "identifier" string from sponsor.json, data gives a zip of the
 * three files built on each request, and anything else gets 404. start binds once and keeps the
 * folder in static fields until stop, so a second start while running is ignored.
 */
package stubs.sponsor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sponsor banner service, an ad service (webservices/sponsor in
 * assets/files/config.plist, http://127.0.0.1:18082/sponsor), for SponsorBannerManager. It serves
 * the banner in the folder it is started with: GET identifier gives, as plain text, the
 * "identifier" of the folder's sponsor.json; GET data gives a zip of sponsor.json, banner.png and
 * button.png as top-level entries.
 */
public class SponsorStandInServer {

    /** The port named in config.plist. */
    public static final int PORT = 18082;

    private static final String[] FILES = {"sponsor.json", "banner.png", "button.png"};

    private static HttpServer server;
    private static File banner;

    public static void start(File bannerFolder) throws IOException {
        start(bannerFolder, PORT);
    }

    public static synchronized void start(File bannerFolder, int port) throws IOException {
        if (server != null) {
            return;
        }
        banner = bannerFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sponsor/", SponsorStandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "identifier":
                try {
                    String json = new String(Files.readAllBytes(new File(banner, "sponsor.json").toPath()), StandardCharsets.UTF_8);
                    reply = new JSONObject(json).getString("identifier").getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                break;
            case "data":
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (String name : FILES) {
                        zip.putNextEntry(new ZipEntry(name));
                        zip.write(Files.readAllBytes(new File(banner, name).toPath()));
                        zip.closeEntry();
                    }
                }
                reply = bytes.toByteArray();
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
