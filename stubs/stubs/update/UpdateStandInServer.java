package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the update server (servers/Production/update in assets/files/config.plist,
 * http://127.0.0.1:18081/netupdate), the product maker's own service, for the update client in
 * com.zalnolin.mobl.netUpdate. It serves one device and keeps its state from start to stop:
 * "hello" hands out an update-id (and a program renewal-date a year on), kept until "goodbye"
 * with the sequence id its next "updates" must carry; an unknown id or a sequence out of order
 * is refused. "updates" with sequence-id 1 answers from what the device has reported completed
 * against the component folders (X.component) of the folder the server is started with: a phase
 * with a download of each folder, changed="yes" unless the device completed this version of it
 * (the version is a digest of the folder's files), zipped on request with the folder as the
 * single top-level entry, to be installed as Documents/Components/X.component; then a phase with
 * a delete of each component the device installed that the folder no longer holds, and the
 * uploads and RPCs the server was given ({@link #upload}, {@link #rpc}) that the device has not
 * yet reported completed or failed. Later sequence ids get an empty reply. "download?uuid=" sends
 * the zip; "completed" records the version of a download as installed and ends a delete, upload
 * or RPC, "failed" ends it too, "processed" is acknowledged; "upload" and "rpc-result" are
 * received for an upload or RPC asked for. It serves no licence or signature (Licenses/...).
 * Paths with "!<componentId>" after the base are served alike.
 */
public class UpdateStandInServer {

    /** The port named in config.plist. */
    public static final int PORT = 18081;

    /** The target that the app's RPC handler acts for. */
    private static final String RPC_TARGET = "00000000-0000-0000-0000-000000000000";

    private static HttpServer server;
    private static File packages;
    /** Update ids handed out by hello and not yet closed by goodbye, each with the sequence id it expects next. */
    private static final Map<String, Integer> updates = new HashMap<>();
    /** Components the device reported completed: folder name to the download uuid (the version) it installed. */
    private static final Map<String, String> installed = new TreeMap<>();
    /** Uploads and RPCs the server was given, by uuid, until the device reports them completed or failed. */
    private static final Map<String, String> pending = new LinkedHashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, Integer> rpcResults = new HashMap<>();

    public static void start(File packageFolder) throws IOException {
        start(packageFolder, PORT);
    }

    public static synchronized void start(File packageFolder, int port) throws IOException {
        if (server != null) {
            return;
        }
        packages = packageFolder;
        updates.clear();
        installed.clear();
        pending.clear();
        uploads.clear();
        rpcResults.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/netupdate", UpdateStandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Asks the device to upload its file name at location (an iphone-file location); returns the upload's uuid. */
    public static String upload(String location, String name) {
        synchronized (updates) {
            String uuid = UUID.randomUUID().toString();
            pending.put(uuid, "<upload uuid=\"" + uuid + "\" changed=\"yes\" size=\"0\"><iphone-file location=\"" + location
                    + "\" name=\"" + name + "\"/></upload>");
            return uuid;
        }
    }

    /**
     * Asks the device to run RPC code 1 on the component: set its flag (4 hidden, 16 can be
     * deleted) to value, and report the result. Returns the uuid of the action.
     */
    public static String rpc(String componentId, int flag, boolean value) {
        synchronized (updates) {
            String uuid = UUID.randomUUID().toString();
            String data = Base64.getEncoder().encodeToString((componentId + " " + flag + " " + (value ? 1 : 0))
                    .getBytes(StandardCharsets.UTF_8));
            pending.put(uuid, "<perform-rpc uuid=\"" + uuid + "\"><rpc uuid=\"" + UUID.randomUUID() + "\" action-code=\"1\" data=\""
                    + data + "\" report-result=\"yes\"><iphone-target target=\"" + RPC_TARGET + "\"/></rpc></perform-rpc>");
            return uuid;
        }
    }

    /** The file the device uploaded for the upload with this uuid, or null. */
    public static byte[] uploaded(String uuid) {
        synchronized (updates) {
            return uploads.get(uuid);
        }
    }

    /** The result code the device reported for the RPC action with this uuid, or null. */
    public static Integer rpcResult(String uuid) {
        synchronized (updates) {
            return rpcResults.get(uuid);
        }
    }

    /** Answers one request; requests and the calls above take turns on the server's state. */
    private static void handle(HttpExchange exchange) throws IOException {
        synchronized (updates) {
            answer(exchange);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        String request = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getQuery();
        String uuid = query == null ? "" : query.substring(query.indexOf('=') + 1);
        byte[] reply = null;
        switch (request) {
            case "hello":
                String program = root(body).getAttribute("profile-name");
                String id = UUID.randomUUID().toString();
                updates.put(id, 1);
                reply = xml("<hello update-id=\"" + id + "\"><program name=\"" + program
                        + "\" renewal-date=\"" + LocalDate.now().plusYears(1) + "\"/></hello>");
                break;
            case "updates":
                Element asked = root(body);
                int sequence = Integer.parseInt(asked.getAttribute("sequence-id"));
                if (Integer.valueOf(sequence).equals(updates.get(asked.getAttribute("update-id")))) {
                    updates.put(asked.getAttribute("update-id"), sequence + 1);
                    reply = xml(sequence == 1 ? phases() : "<updates/>");
                }
                break;
            case "goodbye":
                if (updates.remove(root(body).getAttribute("update-id")) != null) {
                    reply = new byte[0];
                }
                break;
            case "download":
                File component = componentFor(uuid);
                if (component != null) {
                    reply = zip(component);
                }
                break;
            case "completed":
                completed(uuid);
                reply = new byte[0];
                break;
            case "failed":
                pending.remove(uuid);
                reply = new byte[0];
                break;
            case "processed":
                reply = new byte[0];
                break;
            case "upload":
                if (pending.getOrDefault(uuid, "").startsWith("<upload")) {
                    uploads.put(uuid, body);
                    reply = new byte[0];
                }
                break;
            case "rpc-result":
                if (pending.getOrDefault(uuid, "").startsWith("<perform-rpc")) {
                    rpcResults.put(uuid, Integer.valueOf(root(body).getAttribute("result-code")));
                    reply = new byte[0];
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(request.equals("download") ? 404 : 400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * The device's updates: a phase with a download of each component folder, changed unless the
     * device completed this version; then a phase with the deletes of installed components that
     * are gone from the folder, and the uploads and RPCs asked for.
     */
    private static String phases() throws IOException {
        StringBuilder phases = new StringBuilder("<updates>");
        File[] components = components();
        if (components.length > 0) {
            phases.append("<phase name=\"components\">");
            for (File component : components) {
                String name = component.getName();
                String title = name.substring(0, name.length() - ".component".length());
                String uuid = uuidOf(component);
                phases.append("<download uuid=\"").append(uuid).append("\" action=\"install\" changed=\"")
                        .append(uuid.equals(installed.get(name)) ? "no" : "yes").append("\"")
                        .append(" size=\"").append(zip(component).length).append("\" package-name=\"").append(title)
                        .append("\" display-name=\"").append(title).append("\">")
                        .append("<iphone-file location=\"NSDocumentDirectory\" name=\"Components/").append(name)
                        .append("\" install-style=\"zip\" unzipped-size=\"").append(unzippedSize(component)).append("\"/>")
                        .append("</download>");
            }
            phases.append("</phase>");
        }
        StringBuilder actions = new StringBuilder();
        for (Map.Entry<String, String> component : installed.entrySet()) {
            if (!new File(packages, component.getKey()).isDirectory()) {
                actions.append("<delete uuid=\"").append(deleteUuid(component.getValue()))
                        .append("\" delete-directory=\"yes\"><iphone-file location=\"NSDocumentDirectory\" name=\"Components/")
                        .append(component.getKey()).append("\"/></delete>");
            }
        }
        for (String action : pending.values()) {
            actions.append(action);
        }
        if (actions.length() > 0) {
            phases.append("<phase name=\"actions\">").append(actions).append("</phase>");
        }
        return phases.append("</updates>").toString();
    }

    /** The device completed the action with this uuid: an install of a component version, a delete, an upload or an RPC. */
    private static void completed(String uuid) throws IOException {
        File component = componentFor(uuid);
        if (component != null) {
            installed.put(component.getName(), uuid);
        }
        installed.values().removeIf(version -> deleteUuid(version).equals(uuid));
        pending.remove(uuid);
    }

    private static String deleteUuid(String version) {
        return UUID.nameUUIDFromBytes(("delete " + version).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static File[] components() {
        File[] found = packages.listFiles(f -> f.isDirectory() && f.getName().endsWith(".component"));
        if (found == null) {
            return new File[0];
        }
        Arrays.sort(found);
        return found;
    }

    /** The uuid of this version of the component: from its name and a digest of its files. */
    private static String uuidOf(File component) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest(digest, component, component.getName());
            return UUID.nameUUIDFromBytes(digest.digest()).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void digest(MessageDigest digest, File file, String path) throws IOException {
        digest.update(path.getBytes(StandardCharsets.UTF_8));
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            Arrays.sort(files);
            for (File child : files) {
                digest(digest, child, path + "/" + child.getName());
            }
        } else {
            digest.update(Files.readAllBytes(file.toPath()));
        }
    }

    private static File componentFor(String uuid) throws IOException {
        for (File component : components()) {
            if (uuidOf(component).equals(uuid)) {
                return component;
            }
        }
        return null;
    }

    /** The folder as a zip: the folder itself is the one top-level entry, each directory has its own entry. */
    private static byte[] zip(File component) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, component, component.getName() + "/");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String entry) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.closeEntry();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(zip, file, entry + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entry + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static long unzippedSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (File child : file.listFiles()) {
            size += unzippedSize(child);
        }
        return size;
    }

    /** The root element of a request body. */
    private static Element root(byte[] body) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] xml(String content) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content).getBytes(StandardCharsets.UTF_8);
    }
}
