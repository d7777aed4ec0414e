// Stands in for the app's remote services during local runs: the wallpaper list API
// (api.wallpaper-service.example), the push/GCM device service (push.example), the picture
// host (images.example) and the share pages (share.example, wallpaper-share.example).
// All answers are computed from the made-up data file; nothing is canned.
//
// Usage (JDK 17, no libraries): java stubs/StubServer.java <data.json> <keystore.p12> <storepass>
// Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). Routes by path only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final int PAGE = 20;
    static final String IMAGES = "http://images.example";

    static List<Map<String, Object>> items;                 // as in the data file
    static Map<String, Map<String, Object>> itemsById = new HashMap<>();
    static List<Map<String, Object>> hot, fresh;            // sorted copies
    static Map<String, List<Map<String, Object>>> pushLists = new HashMap<>();
    static Set<String> pushIds = new LinkedHashSet<>();
    static final Set<String> devices = new LinkedHashSet<>(); // guarded by itself

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/StubServer.java <data.json> <keystore.p12> <storepass>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        loadData(Path.of(args[0]));

        ExecutorService pool = Executors.newFixedThreadPool(8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::handle);
        http.setExecutor(pool);

        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.setExecutor(pool);

        http.start();
        https.start();
        System.out.println("stub server: " + items.size() + " items, listening on 127.0.0.1:80 and :443");
    }

    // ---- data ----

    @SuppressWarnings("unchecked")
    static void loadData(Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new Json(Files.readString(file)).parseAll();
        items = new ArrayList<>();
        for (Object o : (List<Object>) root.get("items")) {
            Map<String, Object> it = (Map<String, Object>) o;
            for (String k : new String[] {"id", "ename", "package", "date", "desc"}) {
                if (!(it.get(k) instanceof String)) throw new IllegalArgumentException("item without string '" + k + "': " + it);
            }
            if (!(it.get("rank") instanceof Double)) throw new IllegalArgumentException("item without numeric rank: " + it);
            if (itemsById.put((String) it.get("id"), it) != null) throw new IllegalArgumentException("duplicate item id " + it.get("id"));
            items.add(it);
        }
        Comparator<Map<String, Object>> byId = Comparator.comparing(m -> (String) m.get("id"));
        hot = new ArrayList<>(items);
        hot.sort(Comparator.<Map<String, Object>, Double>comparing(m -> (Double) m.get("rank")).reversed().thenComparing(byId));
        fresh = new ArrayList<>(items);
        // ISO dates (yyyy-mm-dd) sort correctly as strings.
        fresh.sort(Comparator.<Map<String, Object>, String>comparing(m -> (String) m.get("date")).reversed().thenComparing(byId));

        for (String list : new String[] {"quitad", "diy"}) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Object o : (List<Object>) root.get(list)) {
                Map<String, Object> e = (Map<String, Object>) o;
                if (!itemsById.containsKey(e.get("target"))) throw new IllegalArgumentException(list + " entry targets unknown item: " + e);
                entries.add(e);
                pushIds.add((String) e.get("_id"));
            }
            pushLists.put(list, entries);
        }
    }

    static Map<String, Object> itemJson(Map<String, Object> it) {
        Map<String, Object> m = new LinkedHashMap<>();
        String id = (String) it.get("id");
        m.put("_id", id);
        m.put("ename", it.get("ename"));
        m.put("imgid", IMAGES + "/frame/" + id);
        m.put("package", it.get("package"));
        m.put("preview", IMAGES + "/preview/" + id);
        m.put("rank", it.get("rank"));
        m.put("desc", it.get("desc"));
        return m;
    }

    static Map<String, Object> pushJson(Map<String, Object> e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", e.get("_id"));
        m.put("img", IMAGES + "/push/" + e.get("_id"));
        m.put("desc", e.get("desc"));
        m.put("target", itemJson(itemsById.get(e.get("target"))));
        return m;
    }

    // ---- routing ----

    static void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            status = route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain; charset=utf-8", "internal error\n");
        } finally {
            String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status + " (" + scheme + ")");
            ex.close();
        }
    }

    static int route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());

        boolean post = path.equals("/v1/gcm/device/register") || path.equals("/v1/gcm/device/unregister");
        boolean known = post || path.equals("/v1/gcm/device") || path.equals("/singleapk/share")
                || path.matches("/v1/singleapk/(hot|new|quitad|diy)") || path.matches("/(frame|preview|push)/[^/]+");
        if (!known) return send(ex, 404, "text/plain; charset=utf-8", "not found\n");
        if (!method.equals(post ? "POST" : "GET")) {
            ex.getResponseHeaders().set("Allow", post ? "POST" : "GET");
            return send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n");
        }

        switch (path) {
            case "/v1/singleapk/hot": return page(ex, hot, q.get("skip"));
            case "/v1/singleapk/new": return page(ex, fresh, q.get("skip"));
            case "/v1/singleapk/quitad":
            case "/v1/singleapk/diy": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : pushLists.get(path.substring(path.lastIndexOf('/') + 1))) out.add(pushJson(e));
                return sendJson(ex, Map.of("resp", out));
            }
            case "/v1/gcm/device": {
                synchronized (devices) {
                    return sendJson(ex, Map.of("devices", new ArrayList<Object>(devices)));
                }
            }
            case "/v1/gcm/device/register":
            case "/v1/gcm/device/unregister": {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String regId = form(body).get("regId");
                if (regId == null || regId.isEmpty()) return send(ex, 400, "text/plain; charset=utf-8", "missing regId\n");
                synchronized (devices) {
                    if (path.endsWith("/register")) devices.add(regId);
                    else if (!devices.remove(regId)) return send(ex, 404, "text/plain; charset=utf-8", "unknown regId\n");
                }
                return send(ex, 200, "text/plain; charset=utf-8", "ok");
            }
            case "/singleapk/share": return share(ex, q.get("package"));
            default: return picture(ex, path);
        }
    }

    static int page(HttpExchange ex, List<Map<String, Object>> sorted, String skipParam) throws IOException {
        int skip = 0;
        try {
            skip = Math.max(0, Integer.parseInt(skipParam));
        } catch (NumberFormatException e) {
            // missing or bad skip means the first page
        }
        List<Object> out = new ArrayList<>();
        for (int i = skip; i < sorted.size() && i < skip + PAGE; i++) out.add(itemJson(sorted.get(i)));
        return sendJson(ex, Map.of("resp", out));
    }

    static int share(HttpExchange ex, String pkg) throws IOException {
        Map<String, Object> found = null;
        for (Map<String, Object> it : items) {
            if (it.get("package").equals(pkg)) {
                found = it;
                break;
            }
        }
        String title, body;
        if (found == null) {
            title = "Unknown wallpaper";
            body = "<p>No wallpaper is known for package <code>" + html(pkg == null ? "" : pkg) + "</code>.</p>";
        } else {
            title = html((String) found.get("ename"));
            body = "<h1>" + title + "</h1>\n<p>" + html((String) found.get("desc")) + "</p>\n<p><img src=\""
                    + IMAGES + "/preview/" + html((String) found.get("id")) + "\" alt=\"preview\"></p>";
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
        return send(ex, found == null ? 404 : 200, "text/html; charset=utf-8", page);
    }

    static int picture(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/"); // "", kind, id
        String kind = parts[1], id = parts[2];
        boolean isPush = kind.equals("push");
        if (isPush ? !pushIds.contains(id) : !itemsById.containsKey(id)) {
            return send(ex, 404, "text/plain; charset=utf-8", "no such picture\n");
        }
        int w = isPush ? 512 : 256, h = isPush ? 250 : 256;
        float hue = Math.floorMod(id.hashCode() * 37, 360) / 360f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.6f, kind.equals("preview") ? 0.6f : 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.5f, 1f));
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- helpers ----

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // malformed %-escape: ignore this pair
            }
        }
        return m;
    }

    static int sendJson(HttpExchange ex, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return send(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // sets Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        return status;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @SuppressWarnings("unchecked")
    static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            String s = (String) v;
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        } else if (v instanceof Double) {
            double d = (Double) v;
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, e.getKey());
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + v.getClass());
        }
    }

    /** Minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object parseAll() {
            Object v = value();
            ws();
            if (i != s.length()) throw err("trailing data");
            return v;
        }

        void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        IllegalArgumentException err(String msg) {
            return new IllegalArgumentException("bad JSON: " + msg + " at offset " + i);
        }

        void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) throw err("expected '" + c + "'");
            i++;
        }

        boolean peek(char c) {
            ws();
            return i < s.length() && s.charAt(i) == c;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek('}')) { i++; return m; }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (peek(',') && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek(']')) { i++; return l; }
                do {
                    l.add(value());
                } while (peek(',') && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                i = start;
                throw err("unexpected character");
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err("expected string");
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw err("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err("short \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw err("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: sb.append(e); // " \ /
                }
            }
        }
    }
}
