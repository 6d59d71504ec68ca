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
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the update server (servers/Production/update in assets/files/config.plist,
 * http://127.0.0.1:18081/netupdate), the product maker's own service, for the update client in
 * com.zalnolin.mobl.netUpdate. It offers the component folders (X.component) of the folder it is
 * started with: "hello" gets a fresh update-id and a program renewal-date a year on; "updates"
 * with sequence-id 1 gets one phase with a download of each folder, zipped on request with the
 * folder as the single top-level entry, to be installed as Documents/Components/X.component;
 * later sequence ids get an empty reply. "download?uuid=" sends the zip; "completed", "failed",
 * "processed" and "goodbye" are acknowledged. It serves no licence or signature (Licenses/...).
 * Paths with "!<componentId>" after the base are served alike.
 */
public class UpdateStandInServer {

    /** The port named in config.plist. */
    public static final int PORT = 18081;

    private static HttpServer server;
    private static File packages;

    public static void start(File packageFolder) throws IOException {
        start(packageFolder, PORT);
    }

    public static synchronized void start(File packageFolder, int port) throws IOException {
        if (server != null) {
            return;
        }
        packages = packageFolder;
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

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        String request = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getQuery();
        byte[] reply;
        switch (request) {
            case "hello":
                String program = root(body).getAttribute("profile-name");
                reply = xml("<hello update-id=\"" + UUID.randomUUID() + "\"><program name=\"" + program
                        + "\" renewal-date=\"" + LocalDate.now().plusYears(1) + "\"/></hello>");
                break;
            case "updates":
                reply = xml(root(body).getAttribute("sequence-id").equals("1") ? phase() : "<updates/>");
                break;
            case "download":
                File component = componentFor(query == null ? "" : query.substring(query.indexOf('=') + 1));
                if (component == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                reply = zip(component);
                break;
            case "completed":
            case "failed":
            case "processed":
            case "goodbye":
                reply = new byte[0];
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** One phase with a download of each component folder. */
    private static String phase() throws IOException {
        StringBuilder phase = new StringBuilder("<updates><phase name=\"components\">");
        for (File component : components()) {
            String name = component.getName();
            String title = name.substring(0, name.length() - ".component".length());
            phase.append("<download uuid=\"").append(uuidOf(component)).append("\" action=\"install\" changed=\"yes\"")
                    .append(" size=\"").append(zip(component).length).append("\" package-name=\"").append(title)
                    .append("\" display-name=\"").append(title).append("\">")
                    .append("<iphone-file location=\"NSDocumentDirectory\" name=\"Components/").append(name)
                    .append("\" install-style=\"zip\" unzipped-size=\"").append(unzippedSize(component)).append("\"/>")
                    .append("</download>");
        }
        return phase.append("</phase></updates>").toString();
    }

    private static File[] components() {
        File[] found = packages.listFiles(f -> f.isDirectory() && f.getName().endsWith(".component"));
        if (found == null) {
            return new File[0];
        }
        Arrays.sort(found);
        return found;
    }

    private static String uuidOf(File component) {
        return UUID.nameUUIDFromBytes(component.getName().getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static File componentFor(String uuid) {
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
