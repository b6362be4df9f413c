package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's back-end server, which can't be had (see README, "Stand-ins"). A small
 * HTTP server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It answers every
 * endpoint the app calls at {@code <any prefix>/v4_<name>.do?key=<URL-encoded Base64 of
 * "k=v&k=v">}, GET or POST, multipart where the app uploads, always with HTTP 200 and the JSON
 * envelope (RN, RI, OB / LISTB, ...). The work itself, on in-memory state loaded from a seed file,
 * is in {@link Backend}; uploaded images and voice come back from v4_getImage.do / v4_getVoice.do.
 *
 * In-process: {@code StubServer s = StubServer.start(0, "stubs/server/seed.json");} (port 0 = a
 * free port), then point the app at {@code s.serverPath()}; {@code s.stop()} ends it.
 * On its own: {@code main(port, seedPath)}.
 */
public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final boolean verbose;

    private StubServer(int port, String seedPath, boolean verbose) throws IOException {
        this.backend = new Backend(Paths.get(seedPath));
        this.verbose = verbose;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 with the given seed file; port 0 picks a free port. */
    public static StubServer start(int port, String seedPath) throws IOException {
        return new StubServer(port, seedPath, false);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give the app as its server path (pref prefs_key_server_path). */
    public String serverPath() {
        return "http://127.0.0.1:" + port() + "/servlet/ci/0/";
    }

    /** Runs one endpoint in-process (key "k=v&k=v"), as tests read the server's state. */
    public JsonObject call(String name, String key) {
        return backend.call(name, key, new HashMap<>(), serverPath());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Usage: StubServer [port (default 8080)] [seed file (default stubs/server/seed.json)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        StubServer s = new StubServer(port, seed, true);
        System.out.println("Stand-in server: " + s.serverPath() + " (seed " + seed + "); Ctrl-C ends it");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
            if (path.contains("/apk/")) {
                sendFile(ex, backend.file(URLDecoder.decode(last, StandardCharsets.UTF_8)));
                return;
            }
            if (!last.startsWith("v4_") || !last.endsWith(".do")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = last.substring(3, last.length() - 3);
            String key = decodeKey(queryValue(ex.getRequestURI().getRawQuery(), "key"));
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, List<byte[]>> parts = ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")
                    ? multipart(body, ctype) : new HashMap<>();
            if (name.equals("getImage") || name.equals("getVoice")) {
                Map<String, String> p = split(key, Set.of("filename", "type", "oid", "substanceId"));
                sendFile(ex, name.equals("getVoice") ? backend.voice(p) : backend.file(p.get("filename")));
                return;
            }
            JsonObject out = backend.call(name, key, parts, base);
            if (verbose) {
                System.out.println(name + " {" + key + "} -> " + out.get("RN") + " " + out.get("RI"));
            }
            send(ex, 200, "application/json;charset=UTF-8",
                    new GsonBuilder().disableHtmlEscaping().create().toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject out = new JsonObject();
            out.addProperty("RN", 9);
            out.addProperty("RI", "服务器内部错误：" + e);
            e.printStackTrace();
            send(ex, 200, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, Backend.contentType(data), data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static String queryValue(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                if (kv.startsWith(name + "=")) {
                    return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** The app's key: Base64 (standard, padded) of "k=v&k=v" in UTF-8. URL-safe letters are taken too. */
    static String decodeKey(String key) {
        String k = key.replaceAll("[\\r\\n\\t]", "").replace(' ', '+');
        try {
            byte[] raw = k.indexOf('-') >= 0 || k.indexOf('_') >= 0
                    ? Base64.getUrlDecoder().decode(k) : Base64.getDecoder().decode(k);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Splits "k=v&k=v" on '&' and then on the first '='. The app does not escape values, so a
     * segment that does not start with one of this endpoint's keys belongs to the value before it
     * (free text holding '&'). The text "null" stands for no value.
     */
    static Map<String, String> split(String s, Set<String> keys) {
        Map<String, String> m = new LinkedHashMap<>();
        String prev = null;
        for (String seg : s.isEmpty() ? new String[0] : s.split("&", -1)) {
            int eq = seg.indexOf('=');
            String k = eq > 0 ? seg.substring(0, eq) : null;
            if (k != null && (keys.contains(k) || prev == null)) {
                m.put(k, seg.substring(eq + 1));
                prev = k;
            } else if (prev != null) {
                m.put(prev, m.get(prev) + "&" + seg);
            }
        }
        m.values().removeIf("null"::equals);
        return m;
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** multipart/form-data as the app writes it ("Content-Disposition:form-data;name=..." with no spaces). */
    static Map<String, List<byte[]>> multipart(byte[] body, String ctype) {
        Map<String, List<byte[]>> parts = new HashMap<>();
        int bi = ctype.indexOf("boundary=");
        if (bi < 0) {
            return parts;
        }
        String b = ctype.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] first = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int head = indexOf(body, blank, start);
            if (head < 0) {
                break;
            }
            int end = indexOf(body, next, head + 4);
            if (end < 0) {
                break;
            }
            Matcher mt = PART_NAME.matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
            if (mt.find()) {
                parts.computeIfAbsent(mt.group(1), n -> new ArrayList<>()).add(Arrays.copyOfRange(body, head + 4, end));
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
