// Stand-in for the app's backend, used by the tests and the start command; it computes every answer from its
// catalogue (data/catalogue.tsv) and media files (data/ringtones, data/images); there are no canned responses.
// Run from the repo root:  java stubs/server/java/stubserver/StubServer.java 8080 [dataDir]
//   or:  javac -d /tmp/stubserver stubs/server/java/stubserver/*.java && java -cp /tmp/stubserver stubserver.StubServer 8080
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final class Cat {
        final int id;
        final String name;
        final String image;

        Cat(int id, String name, String image) {
            this.id = id;
            this.name = name;
            this.image = image;
        }
    }

    private static final class Item {
        final int id;
        final int cat;
        final String name;
        final String file;
        final boolean premium;
        int downloads; // guarded by the StubServer instance

        Item(int id, int cat, String name, String file, boolean premium, int downloads) {
            this.id = id;
            this.cat = cat;
            this.name = name;
            this.file = file;
            this.premium = premium;
            this.downloads = downloads;
        }
    }

    private final File ringtoneDir;
    private final File imageDir;
    private final Map<Integer, Cat> ringtoneCats = new TreeMap<>();
    private final Map<Integer, Item> ringtones = new TreeMap<>();
    private final Map<Integer, Cat> wallpaperCats = new TreeMap<>();
    private final Map<Integer, Item> wallpapers = new TreeMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(File dataDir) {
        ringtoneDir = new File(dataDir, "ringtones");
        imageDir = new File(dataDir, "images");
        File catalogue = new File(dataDir, "catalogue.tsv");
        List<String> lines;
        try {
            lines = Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + catalogue, e);
        }
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t+");
            try {
                switch (f[0]) {
                    case "rcat": addCat(ringtoneCats, f, imageDir); break;
                    case "wcat": addCat(wallpaperCats, f, imageDir); break;
                    case "ringtone": addItem(ringtones, ringtoneCats, f, ringtoneDir); break;
                    case "wallpaper": addItem(wallpapers, wallpaperCats, f, imageDir); break;
                    default: throw new IllegalArgumentException("unknown kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(catalogue + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private static void addCat(Map<Integer, Cat> cats, String[] f, File dir) {
        checkFile(dir, f[3]);
        cats.put(Integer.parseInt(f[1]), new Cat(Integer.parseInt(f[1]), f[2], f[3]));
    }

    private static void addItem(Map<Integer, Item> items, Map<Integer, Cat> cats, String[] f, File dir) {
        int cat = Integer.parseInt(f[2]);
        if (!cats.containsKey(cat)) throw new IllegalArgumentException("unknown category " + cat);
        checkFile(dir, f[4]);
        items.put(Integer.parseInt(f[1]), new Item(Integer.parseInt(f[1]), cat, f[3], f[4],
                Boolean.parseBoolean(f[5]), Integer.parseInt(f[6])));
    }

    private static void checkFile(File dir, String name) {
        if (!new File(dir, name).isFile()) throw new IllegalArgumentException("missing file " + name);
    }

    public synchronized StubServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
            boolean get = method.equals("GET");
            boolean post = method.equals("POST");
            if (get && path.equals("/api/ringtone/categories")) {
                json(ex, 200, ringtoneCategories(base));
            } else if (get && path.equals("/api/ringtone/list")) {
                json(ex, 200, list(ringtones, q, it -> ringtoneJson(it, base)));
            } else if (get && path.equals("/api/wallpaper/categories")) {
                json(ex, 200, wallpaperCategories());
            } else if (get && path.equals("/api/wallpaper/list")) {
                json(ex, 200, list(wallpapers, q, this::wallpaperJson));
            } else if (post && path.startsWith("/api/ringtone/download/")) {
                download(ex, ringtones, path.substring("/api/ringtone/download/".length()));
            } else if (post && path.startsWith("/api/wallpaper/download/")) {
                download(ex, wallpapers, path.substring("/api/wallpaper/download/".length()));
            } else if (get && path.startsWith("/ringtones/")) {
                media(ex, ringtoneDir, path.substring("/ringtones/".length()), "audio/mpeg");
            } else if (get && path.startsWith("/images/")) {
                media(ex, imageDir, path.substring("/images/".length()), "image/jpeg");
            } else {
                notFound(ex);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String ringtoneCategories(String base) {
        StringBuilder sb = new StringBuilder("[");
        for (Cat c : ringtoneCats.values()) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"category_id\":").append(q(String.valueOf(c.id)))
                    .append(",\"category_name\":").append(q(c.name))
                    .append(",\"cat_image\":").append(q(base + "images/" + c.image))
                    .append(",\"download\":").append(q(String.valueOf(sum(ringtones, c.id)))).append('}');
        }
        return sb.append(']').toString();
    }

    private synchronized String wallpaperCategories() {
        StringBuilder sb = new StringBuilder("{\"results\":[");
        for (Cat c : wallpaperCats.values()) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"id\":").append(c.id)
                    .append(",\"category_name\":").append(q(c.name))
                    .append(",\"image\":").append(q(c.image))
                    .append(",\"download\":").append(q(String.valueOf(sum(wallpapers, c.id)))).append('}');
        }
        return sb.append("]}").toString();
    }

    private static int sum(Map<Integer, Item> items, int cat) {
        int total = 0;
        for (Item it : items.values()) if (it.cat == cat) total += it.downloads;
        return total;
    }

    private String ringtoneJson(Item it, String base) {
        return "{\"id\":" + it.id
                + ",\"category_id\":" + q(String.valueOf(it.cat))
                + ",\"ringtone\":" + q(base + "ringtones/" + it.file)
                + ",\"ringtone_name\":" + q(it.name)
                + ",\"status\":\"1\""
                + ",\"premium\":" + it.premium
                + ",\"category_img\":" + q(base + "images/" + ringtoneCats.get(it.cat).image)
                + ",\"Download\":" + q(String.valueOf(it.downloads)) + "}";
    }

    private String wallpaperJson(Item it) {
        return "{\"id\":" + it.id
                + ",\"image\":" + q(it.file)
                + ",\"image_name\":" + q(it.name)
                + ",\"category_name\":" + q(wallpaperCats.get(it.cat).name)
                + ",\"category_id\":" + it.cat
                + ",\"download\":" + it.downloads
                + ",\"premium\":" + it.premium + "}";
    }

    /** Filter ("latest" = id descending, "popular" = downloads then id descending), category, then [from, from+limit). */
    private synchronized String list(Map<Integer, Item> items, Map<String, String> q,
                                     java.util.function.Function<Item, String> toJson) {
        List<Item> all = new ArrayList<>();
        String category = q.get("category");
        for (Item it : items.values()) {
            if (category == null || category.equals(String.valueOf(it.cat))) all.add(it);
        }
        Comparator<Item> byId = Comparator.comparingInt(it -> -it.id);
        all.sort("popular".equals(q.get("filter"))
                ? Comparator.<Item>comparingInt(it -> -it.downloads).thenComparing(byId) : byId);
        int from = Math.max(0, number(q.get("from"), 0));
        int limit = number(q.get("limit"), Integer.MAX_VALUE);
        int to = limit < 0 ? all.size() : (int) Math.min(all.size(), (long) from + limit);
        StringBuilder sb = new StringBuilder("[");
        for (int i = from; i < to; i++) {
            if (i > from) sb.append(',');
            sb.append(toJson.apply(all.get(i)));
        }
        return sb.append(']').toString();
    }

    private void download(HttpExchange ex, Map<Integer, Item> items, String id) throws IOException {
        String body;
        synchronized (this) {
            Item it = items.get(number(id, -1));
            if (it == null) {
                body = null;
            } else {
                it.downloads++;
                body = "{\"id\":" + it.id + ",\"download\":" + q(String.valueOf(it.downloads)) + "}";
            }
        }
        if (body == null) notFound(ex);
        else json(ex, 200, body);
    }

    private void media(HttpExchange ex, File dir, String name, String type) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()) || !file.isFile()) {
            notFound(ex);
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, "{\"error\":\"not found\"}");
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** JSON string literal with escaping. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer stub = new StubServer(dataDir).start(port);
        System.out.println("Stub backend at http://127.0.0.1:" + stub.getPort() + "/ (data: " + dataDir + ")");
    }
}
