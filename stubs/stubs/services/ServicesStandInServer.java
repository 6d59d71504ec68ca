package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the services host of FMSWebservice (https://services.example), which also takes
 * the push registrations of assets/files/config.plist (notificationRegistrationURL). It serves
 * HTTPS on 127.0.0.1:443 with the key pair that build-resources.sh makes in
 * target/services.example.p12; the tests' JVM finds the host in target/hosts and trusts the
 * certificate through target/truststore.jks (surefire's argLine in pom.xml). A body sent with
 * Content-Encoding gzip is unzipped, and one that is not gzip gets 400.
 * <ul>
 * <li>PUT /telemetry/&lt;app&gt;/&lt;version&gt;/submit: a batch with its "telemetryEntries" is kept;
 * a body without them gets 400.</li>
 * <li>GET /miscellaneous/1/killswitch?key=&amp;version=[&amp;extra=]&amp;platform=: every query is
 * kept; the answer set with {@link #setKillSwitch} for that key and version, or 404.</li>
 * <li>POST /miscellaneous/feedback/&lt;app&gt;/3/submit: feedback with text is kept and gets
 * {"success":true}; feedback without text is refused with {"success":false,"error":{...}}.</li>
 * <li>POST /notifications/register and /unregister: the device's registration (its
 * "device", "container" and "token") is kept, or dropped, under its device id.</li>
 * <li>POST /notifications/&lt;app&gt;/1/register: a registered device gets the notifications sent
 * to it ({@link #sendNotification}) since its "last_check", newest first; others are refused.</li>
 * </ul>
 */
public class ServicesStandInServer {

    /** The port of an https URL without one. */
    public static final int PORT = 443;
    /** The password build-resources.sh gives the key store. */
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private static HttpsServer server;
    private static List<JSONObject> telemetryBatches;
    private static Map<String, JSONObject> killSwitches;
    private static List<String> killSwitchQueries;
    private static List<JSONObject> feedback;
    private static Map<String, JSONObject> registrations;
    private static Map<String, List<JSONObject>> notifications;

    public static void start() throws IOException {
        start(new File("target", "services.example.p12"), PORT);
    }

    /** Starts with no state: nothing kept, no kill switch answers, no notifications. */
    public static synchronized void start(File keyStore, int port) throws IOException {
        if (server != null) {
            return;
        }
        telemetryBatches = new ArrayList<>();
        killSwitches = new HashMap<>();
        killSwitchQueries = new ArrayList<>();
        feedback = new ArrayList<>();
        registrations = new HashMap<>();
        notifications = new HashMap<>();
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", ServicesStandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The telemetry batches taken, in the order they came. */
    public static synchronized List<JSONObject> telemetryBatches() {
        return new ArrayList<>(telemetryBatches);
    }

    /**
     * Sets what the kill switch answers for the key and version: the action (ok, alert, abort or
     * kill), the alert's title and message, and its buttons ({"label","type"[,"url"]}).
     */
    public static synchronized void setKillSwitch(String key, String version, String action, String title,
                                                  String message, JSONObject... buttons) {
        if (!List.of("ok", "alert", "abort", "kill").contains(action)) {
            throw new IllegalArgumentException("unknown kill switch action " + action);
        }
        try {
            killSwitches.put(key + "\n" + version, new JSONObject().put("action", action).put("title", title)
                    .put("message", message).put("buttons", new JSONArray(List.of(buttons))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The query strings of the kill switch requests, in the order they came. */
    public static synchronized List<String> killSwitchQueries() {
        return new ArrayList<>(killSwitchQueries);
    }

    /** The feedback taken ({"email","text","type","likeTheApp"}), in the order it came. */
    public static synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The registration kept for the device id, or null. */
    public static synchronized JSONObject registration(String deviceId) {
        return registrations.get(deviceId);
    }

    /** Sends a notification to the device: it is listed to the device from now on. */
    public static synchronized void sendNotification(String deviceId, String message, String url) {
        try {
            notifications.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(0, new JSONObject()
                    .put("identifier", UUID.randomUUID().toString())
                    .put("sent_date", serverDate().format(new Date()))
                    .put("url", url)
                    .put("message", message));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SimpleDateFormat serverDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            body = new String((gzip ? new GZIPInputStream(in) : in).readAllBytes(), StandardCharsets.UTF_8);
        } catch (ZipException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        int status = 200;
        JSONObject reply;
        try {
            synchronized (ServicesStandInServer.class) {
                if (path.length == 4 && path[0].equals("telemetry") && path[3].equals("submit")) {
                    JSONObject batch = new JSONObject(body);
                    if (batch.optJSONArray("telemetryEntries") == null) {
                        status = 400;
                        reply = error("Telemetry", "The batch has no telemetryEntries.");
                    } else {
                        telemetryBatches.add(batch);
                        reply = new JSONObject().put("success", true);
                    }
                } else if (String.join("/", path).equals("miscellaneous/1/killswitch")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    killSwitchQueries.add(query);
                    reply = killSwitches.get(parameter(query, "key") + "\n" + parameter(query, "version"));
                    if (reply == null) {
                        status = 404;
                        reply = error("Kill switch", "Nothing is set for this key and version.");
                    }
                } else if (path.length == 5 && path[0].equals("miscellaneous") && path[1].equals("feedback") && path[4].equals("submit")) {
                    JSONObject given = new JSONObject(body).getJSONObject("request").getJSONObject("feedback");
                    if (given.optString("text").trim().isEmpty()) {
                        reply = error("Feedback not sent", "The feedback has no text.");
                    } else {
                        feedback.add(given);
                        reply = new JSONObject().put("success", true);
                    }
                } else if (path.length == 2 && path[0].equals("notifications") && path[1].matches("register|unregister")) {
                    JSONObject registration = new JSONObject(body);
                    String device = registration.getJSONObject("device").getString("deviceid");
                    if (path[1].equals("register")) {
                        registrations.put(device, registration);
                    } else {
                        registrations.remove(device);
                    }
                    reply = new JSONObject().put("success", 1);
                } else if (path.length == 4 && path[0].equals("notifications") && path[3].equals("register")) {
                    JSONObject request = new JSONObject(body);
                    String device = request.getJSONObject("device").getString("deviceid");
                    if (!registrations.containsKey(device)) {
                        reply = error("Notifications", "This device is not registered.").put("success", 0);
                    } else {
                        String lastCheck = request.optString("last_check");
                        JSONArray list = new JSONArray();
                        for (JSONObject sent : notifications.getOrDefault(device, List.of())) {
                            // Dates of one form compare as strings; one sent in the same second
                            // as last_check is listed again, and the app keeps it once.
                            if (sent.getString("sent_date").compareTo(lastCheck) >= 0) {
                                list.put(sent);
                            }
                        }
                        reply = new JSONObject().put("success", 1).put("notifications", list);
                    }
                } else {
                    status = 404;
                    reply = error("Not found", "Nothing is served at " + exchange.getRequestURI().getPath() + ".");
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject error(String type, String description) throws JSONException {
        return new JSONObject().put("success", false).put("error", new JSONObject()
                .put("type", type).put("details", description).put("description", description));
    }
}
