package stubs.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the catalog server (servers/Production/catalog in assets/files/config.plist,
 * http://127.0.0.1:18080/catalog/). It serves the catalog of the data file it is started with
 * (default: the small one shipped beside this file, data/catalog.json): {"catalog":{"categories",
 * "products"}} plus the "countries" lists of the billing form. A product's "icon" and
 * "description" name files of the data file's folder; GET products gives them as URLs of this
 * server, which serves those files. Accounts live in memory, each with its billing info and the
 * licence fields of what it bought, which the product list given with its authen_token carries.
 * Each POST to catalog URL + action is form-encoded and answered with HTTP 200 and
 * {"success":1,...} or {"success":0,"error":{"type","description","details"}}.
 * In the real service its sign-in, authenticate-account, grants a paid subscription: here it
 * grants nothing (a wrong password for a known account gets bad-credentials), and only test code
 * gets a token for an account (tokenFor). buy-product answers unpaid unless test code sets paid;
 * try-product, auto-renew-product and buy-product-by-serial, which grant licences, are refused.
 */
public class CatalogStandInServer {

    /** The port named in config.plist. */
    public static final int PORT = 18080;

    /** The catalog shipped for the tests and the start. */
    public static final File SHIPPED = new File("stubs/stubs/catalog/data/catalog.json");

    /** Set by test code only: buy-product then takes the payment and grants a year. */
    public static volatile boolean paid;

    private static HttpServer server;
    private static File folder;
    private static JSONObject data;
    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Map<String, Account> tokens = new HashMap<String, Account>();

    private static class Account {
        String password;
        JSONObject info;
        JSONObject licences = new JSONObject();
    }

    public static void start() throws IOException {
        start(SHIPPED);
    }

    public static void start(File catalog) throws IOException {
        start(catalog, PORT);
    }

    public static synchronized void start(File catalog, int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            data = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(catalog + ": " + e.getMessage());
        }
        folder = catalog.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/catalog/", CatalogStandInServer::handle);
        server.start();
    }

    /** Stops the server and forgets its accounts and the paid switch. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        accounts.clear();
        tokens.clear();
        paid = false;
    }

    /**
     * For test code, in place of the refused sign-in: the token of a new session for the account
     * (made with this password when there is none).
     */
    public static synchronized String tokenFor(String accountId, String password) {
        Account account = accounts.get(accountId);
        if (account == null) {
            account = newAccount(accountId, password);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private static Account newAccount(String accountId, String password) {
        Account account = new Account();
        account.password = password;
        try {
            account.info = new JSONObject().put("account_id", accountId).put("name", "").put("address1", "")
                    .put("address2", "").put("city", "").put("zip_code", "").put("country_code", "")
                    .put("state_code", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.put(accountId, account);
        return account;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                if (!action.equals("products")) {
                    sendFile(exchange, path.substring("/catalog/".length()));
                    return;
                }
                reply = products(form(exchange.getRequestURI().getRawQuery()).get("authen_token")).toString();
            } else {
                synchronized (CatalogStandInServer.class) {
                    reply = answer(action, form(body)).toString();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject answer(String action, Map<String, String> form) throws JSONException {
        String accountId = form.get("account_id");
        Account account = accountId == null ? tokens.get(form.get("authen_token")) : accounts.get(accountId);
        switch (action) {
            case "authenticate-account":
                if (account != null && !account.password.equals(form.get("password"))) {
                    return error("bad-credentials", "The email address or the password is wrong.");
                }
                return error("system", "This test server grants no subscription.");
            case "create-account":
                if (account != null) {
                    return error("account-exists", "An account with this email address exists already.");
                }
                newAccount(accountId, form.get("password"));
                return new JSONObject().put("success", 1);
            case "reset-password":
                if (account == null) {
                    return error("unknown-account", "There is no account with this email address.");
                }
                return new JSONObject().put("success", 1);
            case "identifiers":
                JSONObject product = product("pdav-uniqueid", form.get("pdav-uniqueid"));
                if (product == null) {
                    return error("unknown-product", "This component is not in the catalog.");
                }
                return new JSONObject().put("success", "1").put("ids", new JSONObject().put("id", product.getString("id")));
            case "disable-component":
                if (product("id", form.get("id")) == null) {
                    return error("unknown-product", "This component is not in the catalog.");
                }
                return new JSONObject().put("success", "1");
            case "try-product":
            case "auto-renew-product":
            case "buy-product-by-serial":
                return error("system", "This test server grants no licence.");
        }
        if (account == null) {
            return error("authen-token-expired", "Your session has expired.");
        }
        switch (action) {
            case "get-account-info":
                JSONObject countries = data.getJSONObject("countries");
                return new JSONObject().put("success", 1).put("info", account.info)
                        .put("country_codes", countries.getJSONArray("country_codes"))
                        .put("country_names", countries.getJSONObject("country_names"))
                        .put("state_names", countries.getJSONObject("state_names"));
            case "update-account-info":
                for (String key : new String[] {"name", "address1", "address2", "city", "zip_code", "card_number",
                        "card_exp_year", "card_exp_month", "country_code", "state_code"}) {
                    account.info.put(key, form.containsKey(key) ? form.get(key) : "");
                }
                return new JSONObject().put("success", 1);
            case "buy-product":
                JSONObject bought = product("id", form.get("product_id"));
                if (bought == null) {
                    return error("unknown-product", "This product is not in the catalog.");
                }
                if (!paid) {
                    return error("card-declined", "This test server takes no payment.");
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONObject licence = new JSONObject().put("enabled", 1).put("license-type", "subexp")
                        .put("license-expires-on", format.format(new Date(System.currentTimeMillis() + 365L * 86400000L)));
                account.licences.put(bought.getString("id"), licence);
                return new JSONObject().put("success", 1).put("product", merged(bought, licence));
        }
        return error("system", "This test server does not serve \"" + action + "\".");
    }

    /** The catalog, with the licence fields of the token's account and the files as URLs. */
    private static synchronized JSONObject products(String token) throws JSONException {
        Account account = tokens.get(token);
        JSONObject catalog = data.getJSONObject("catalog");
        JSONArray products = new JSONArray();
        JSONArray source = catalog.getJSONArray("products");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog/";
        for (int i = 0; i < source.length(); i++) {
            JSONObject product = merged(source.getJSONObject(i),
                    account == null ? null : account.licences.optJSONObject(source.getJSONObject(i).getString("id")));
            product.put("icon", base + product.getString("icon"));
            product.put("description", base + product.getString("description"));
            products.put(product);
        }
        return new JSONObject().put("catalog", new JSONObject()
                .put("categories", catalog.getJSONArray("categories")).put("products", products));
    }

    private static JSONObject product(String key, String value) throws JSONException {
        JSONArray products = data.getJSONObject("catalog").getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString(key).equals(value)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject merged(JSONObject product, JSONObject licence) throws JSONException {
        JSONObject copy = new JSONObject(product.toString());
        if (licence != null) {
            for (Iterator<String> keys = licence.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, licence.get(key));
            }
        }
        return copy;
    }

    private static JSONObject error(String type, String message) throws JSONException {
        return new JSONObject().put("success", 0).put("error", new JSONObject()
                .put("type", type).put("description", message).put("details", message));
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** A file of the data folder (icons, description pages); 404 for anything else. */
    private static void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
