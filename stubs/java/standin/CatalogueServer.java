// Stand-in for the online catalogue's API server and its storage host (kiosk-storage.example),
// which io.swagger.client and the catalogue's adapters call; neither is rebuilt here.
// It serves plain HTTP on 127.0.0.1 from the data file stubs/catalogue/catalogue.json:
// categories (with levels and magazine counts), the magazines of a category, magazine search by
// title, the issues of a magazine and one issue, paged with limit and offset. The same port is
// the HTTP proxy for the storage host: logos and covers are made as small one-colour PNGs, issue
// files as small PDFs with the issue's page count. start() points the app at it through the
// system properties kiosk.catalogue.url, http.proxyHost and http.proxyPort.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CatalogueServer {

    public static final String STORAGE_HOST = "kiosk-storage.example";
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static int port;
    private static JsonObject data;

    /**
     * Starts the server (again on its old port after stop) and returns its port.
     */
    public static synchronized int start() throws IOException {
        if (server != null) {
            return port;
        }
        if (data == null) {
            load(new File(System.getProperty("kiosk.stubs.dir", "stubs"), "catalogue/catalogue.json"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CatalogueServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("kiosk.catalogue.url", "http://127.0.0.1:" + port + "/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.out.println("Catalogue stand-in on http://127.0.0.1:" + port + "/");
        return port;
    }

    /**
     * Stops answering, as a server that is down.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Serves another data file from now on.
     */
    public static synchronized void load(File file) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            if (host != null && host.startsWith(STORAGE_HOST)) {
                storage(ex, path.startsWith("/storage/") ? path.substring("/storage/".length()) : path.substring(1));
            } else {
                api(ex, path.substring(1).split("/"), query(uri.getRawQuery()));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", "{\"error\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        JsonArray out = new JsonArray();
        JsonElement result = out;
        if (p.length == 1 && p[0].equals("categories")) {
            int parent = intOr(q.get("parent_id"), 0);
            for (JsonElement c : data.getAsJsonArray("categories")) {
                JsonObject cat = c.getAsJsonObject();
                if (under(cat, parent, "true".equals(q.get("recursive")))) {
                    JsonObject item = new JsonObject();
                    item.add("id", cat.get("id"));
                    item.add("title", cat.get("title"));
                    item.add("level", cat.get("level"));
                    item.addProperty("magazine_count", magazinesIn(cat.get("id").getAsInt()).size());
                    out.add(item);
                }
            }
        } else if (p.length == 3 && p[0].equals("categories") && p[2].equals("magazines")) {
            out.add(page(magazinesIn(Integer.parseInt(p[1])), q));
        } else if (p.length == 2 && p[0].equals("search") && p[1].equals("magazines")) {
            String text = q.containsKey("text") ? q.get("text").toLowerCase(Locale.ROOT) : "";
            JsonArray found = new JsonArray();
            for (JsonElement m : q.containsKey("category_id") ? magazinesIn(Integer.parseInt(q.get("category_id")))
                    : data.getAsJsonArray("magazines")) {
                if (m.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(magazine(m.getAsJsonObject()));
                }
            }
            out.add(page(found, q));
        } else if (p.length == 3 && p[0].equals("magazines") && p[2].equals("issues")) {
            JsonArray issues = new JsonArray();
            for (JsonElement i : data.getAsJsonArray("issues")) {
                if (i.getAsJsonObject().get("magazine_id").getAsInt() == Integer.parseInt(p[1])) {
                    issues.add(i);
                }
            }
            result = page(issues, q);
        } else if (p.length == 2 && p[0].equals("issues") && issue(Integer.parseInt(p[1])) != null) {
            result = issue(Integer.parseInt(p[1]));
        } else {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        JsonObject body = new JsonObject();
        body.add("data", result);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static boolean under(JsonObject cat, int parent, boolean recursive) {
        int up = cat.get("parent").getAsInt();
        if (parent == 0 && recursive) {
            return true;
        }
        if (up == parent) {
            return true;
        }
        JsonObject upCat = find("categories", up);
        return recursive && upCat != null && under(upCat, parent, true);
    }

    private static JsonArray magazinesIn(int categoryId) {
        JsonArray found = new JsonArray();
        for (JsonElement m : data.getAsJsonArray("magazines")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("categories")) {
                if (c.getAsInt() == categoryId) {
                    found.add(magazine(m.getAsJsonObject()));
                }
            }
        }
        return found;
    }

    private static JsonObject magazine(JsonObject m) {
        JsonObject copy = m.deepCopy();
        copy.remove("categories");
        return copy;
    }

    private static JsonObject issue(int id) {
        return find("issues", id);
    }

    private static JsonObject find(String list, int id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray page(JsonArray all, Map<String, String> q) {
        int offset = intOr(q.get("offset"), 0);
        int limit = intOr(q.get("limit"), all.size());
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /**
     * logos/NAME.png and covers/NAME.png: a PNG in a colour made from the name; files/ID.pdf: the
     * file of issue ID, if the data file lists that path.
     */
    private static void storage(HttpExchange ex, String path) throws IOException {
        if (path.endsWith(".png") && (path.startsWith("logos/") || path.startsWith("covers/"))) {
            send(ex, 200, "image/png", png(path.hashCode() & 0xBFBFBF | 0x202020));
            return;
        }
        for (JsonElement e : data.getAsJsonArray("issues")) {
            JsonObject issue = e.getAsJsonObject();
            if (issue.get("file").getAsString().equals(path)) {
                send(ex, 200, "application/pdf", pdf(issue.get("pages").getAsInt()));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found");
    }

    private static byte[] png(int rgb) throws IOException {
        int w = 48;
        int h = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int len = body.length;
        out.write(new byte[]{(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(t);
        out.write(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objs = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objs.append(3 + i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] >>\nendobj\n");
        }
        String s = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>\nendobj\n" + objs
                + "trailer\n<< /Size " + (3 + pages) + " /Root 1 0 R >>\n%%EOF\n";
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static int intOr(String value, int otherwise) {
        return value != null ? Integer.parseInt(value) : otherwise;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
