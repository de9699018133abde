// Stand-in for the outside IPTV/panel server, written for this project (not part of the app):
// a small loopback HTTP server playing an Xtream-style IPTV server, its M3U playlist, its
// streams and the panel, for tests and for running the app locally.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints (all GET, bound to 127.0.0.1):
 * <ul>
 * <li>/player_api.php?username=&password=[&action=...]: Xtream login and catalogue actions.</li>
 * <li>/get.php?username=&password=[&type=m3u_plus][&output=ts|m3u8], and /u/p/playlist.m3u: the M3U playlist.</li>
 * <li>/live/u/p/id.ext, /movie/u/p/id.ext, /series/u/p/id.ext and /u/p/id: a generated WAV tone.</li>
 * <li>/timeshift/u/p/minutes/yyyy-MM-dd:HH-mm/id.ext: a live channel's archive, the same tone.</li>
 * <li>/logo/name.png: a generated logo.</li>
 * <li>/dns.php: the panel JSON; /dns.php?upload_icon=1&playlist=id: a plain page.</li>
 * <li>/admin/grow (one new item in every category) and /admin/reset (reload the data).</li>
 * </ul>
 * The data folder is the system property "standin.data", else stubs/standin-data found from the
 * working directory or the class location upwards.
 */
public final class StandinServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalog catalog;
    private final byte[] wav = Media.wav();
    /** host:port values the server looks down to (503 to every request), see {@link #down}. */
    private final Set<String> down = ConcurrentHashMap.newKeySet();

    private StandinServer(HttpServer http, Catalog catalog) {
        this.http = http;
        this.catalog = catalog;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandinServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/player_api.php", ex -> serve(ex, this::playerApi));
        http.createContext("/get.php", ex -> serve(ex, this::playlist));
        http.createContext("/dns.php", ex -> serve(ex, this::panel));
        http.createContext("/admin/", ex -> serve(ex, this::admin));
        http.createContext("/logo/", ex -> serve(ex, this::logo));
        http.createContext("/", ex -> serve(ex, this::stream));
    }

    /** Starts on 127.0.0.1 at this port (0 = any free port). */
    public static StandinServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
            StandinServer server = new StandinServer(http, new Catalog(dataDir()));
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Same as GET /admin/grow: one new item in every live, vod and series category. */
    public JsonObject grow() {
        return catalog.grow();
    }

    /** Same as GET /admin/reset: back to the data files; the server is up for every address again. */
    public void reset() {
        catalog.reset();
        down.clear();
    }

    /**
     * Makes the server look down to clients that address it as one of these host:port values (the
     * Host header), e.g. "127.0.0.1:PORT" while "localhost:PORT" still answers: every request
     * gets 503. Replaces the earlier list; no values: up for all.
     */
    public void down(String... hosts) {
        down.clear();
        down.addAll(Arrays.asList(hosts));
    }

    /** Runs alone: {@code java standin.StandinServer [port]}; prints the base URL, runs until killed. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    static Path dataDir() {
        String property = System.getProperty("standin.data");
        if (property != null) return Paths.get(property);
        Path[] starts = {Paths.get("").toAbsolutePath(), null};
        try {
            starts[1] = Paths.get(StandinServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
            // no code location: the working directory alone is searched
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs").resolve("standin-data");
                if (Files.isDirectory(candidate)) return candidate;
            }
        }
        throw new IllegalStateException("stubs/standin-data not found; set -Dstandin.data=<folder>");
    }

    // ------------------------------------------------------------------ plumbing

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        Reply text(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        Reply json(Object json) {
            return text(200, "application/json; charset=utf-8", json.toString());
        }
    }

    private interface Handler {
        Reply handle(HttpExchange ex, Map<String, String> query) throws Exception;
    }

    private void serve(HttpExchange ex, Handler handler) throws IOException {
        try {
            if (down.contains(String.valueOf(ex.getRequestHeaders().getFirst("Host")))) {
                send(ex, 503, "text/plain; charset=utf-8", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Reply reply = handler.handle(ex, query(ex.getRequestURI().getRawQuery()));
            if (reply != null) send(ex, reply.status, reply.type, reply.body);
        } catch (Exception e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            send(ex, 500, "text/plain; charset=utf-8", body);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key), decode(value));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** "http://host:port" as the client addressed it (Host header), so URLs lead back the same way. */
    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? baseUrl() : "http://" + host;
    }

    // ------------------------------------------------------------------ Xtream API

    private Reply playerApi(HttpExchange ex, Map<String, String> q) {
        String user = q.get("username"), pass = q.get("password"), action = q.get("action");
        JsonObject account = catalog.account(user, pass);
        if (account == null || (action != null && !Catalog.active(account))) {
            return new Reply().json(JsonParser.parseString("{\"user_info\":{\"auth\":0}}"));
        }
        String host = host(ex);
        if (action == null || action.isEmpty()) return new Reply().json(login(account, host));
        switch (action) {
            case "get_live_categories": return new Reply().json(catalog.categories("live"));
            case "get_vod_categories": return new Reply().json(catalog.categories("vod"));
            case "get_series_categories": return new Reply().json(catalog.categories("series"));
            case "get_live_streams":
            case "get_second_live_streams": return new Reply().json(catalog.streams("live", host));
            case "get_vod_streams":
            case "get_second_vod_streams": return new Reply().json(catalog.streams("vod", host));
            case "get_series":
            case "get_second_series": return new Reply().json(catalog.streams("series", host));
            case "get_short_epg": {
                String limit = q.get("limit");
                return new Reply().json(catalog.shortEpg(q.getOrDefault("stream_id", ""),
                        limit == null || limit.isEmpty() ? 4 : Integer.parseInt(limit)));
            }
            case "get_simple_data_table": return new Reply().json(catalog.simpleDataTable(q.getOrDefault("stream_id", "")));
            case "get_series_info": {
                JsonObject info = catalog.seriesInfo(q.getOrDefault("series_id", ""), host);
                return info == null ? new Reply().text(200, "application/json", "[]") : new Reply().json(info);
            }
            default: return new Reply().text(200, "application/json", "[]");
        }
    }

    private JsonObject login(JsonObject account, String host) {
        JsonObject user = new JsonObject();
        user.addProperty("username", account.get("username").getAsString());
        user.addProperty("password", account.get("password").getAsString());
        user.addProperty("message", "");
        user.addProperty("auth", 1);
        user.addProperty("status", account.get("status").getAsString());
        user.addProperty("exp_date", account.get("exp_date").getAsString());
        user.addProperty("is_trial", account.get("is_trial").getAsString());
        user.addProperty("active_cons", "0");
        user.addProperty("created_at", account.get("created_at").getAsString());
        user.addProperty("max_connections", account.get("max_connections").getAsString());
        user.add("allowed_output_formats", JsonParser.parseString("[\"m3u8\",\"ts\"]"));
        String hostPort = host.substring("http://".length());
        int colon = hostPort.lastIndexOf(':');
        long now = Catalog.now();
        JsonObject server = new JsonObject();
        server.addProperty("url", colon < 0 ? hostPort : hostPort.substring(0, colon));
        server.addProperty("port", colon < 0 ? "80" : hostPort.substring(colon + 1));
        server.addProperty("https_port", "");
        server.addProperty("server_protocol", "http");
        server.addProperty("rtmp_port", "");
        server.addProperty("timezone", TimeZone.getDefault().getID());
        server.addProperty("timestamp_now", now);
        server.addProperty("time_now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000)));
        JsonObject out = new JsonObject();
        out.add("user_info", user);
        out.add("server_info", server);
        return out;
    }

    // ------------------------------------------------------------------ playlist, streams, panel

    private Reply playlist(HttpExchange ex, Map<String, String> q) {
        String user = q.get("username"), pass = q.get("password");
        JsonObject account = catalog.account(user, pass);
        if (account == null || !Catalog.active(account)) return new Reply().text(401, "text/plain", "");
        String ext = "m3u8".equals(q.get("output")) ? "m3u8" : "ts";
        return new Reply().text(200, "audio/x-mpegurl; charset=utf-8", catalog.m3u(host(ex), user, pass, ext));
    }

    /** /{live|movie|series}/u/p/id.ext, or /u/p/id for live; supports a single "bytes=a-[b]" range. */
    private Reply stream(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
        // /u/p/playlist.m3u: the same playlist, for a saved URL that has no username/password query.
        if (parts.length == 3 && parts[2].equals("playlist.m3u"))
            return playlist(ex, Map.of("username", parts[0], "password", parts[1]));
        // /timeshift/u/p/minutes/start/id.ext: the archive of a live channel, read as /live/u/p/id.ext.
        if (parts.length == 6 && parts[0].equals("timeshift")) parts = new String[]{"live", parts[1], parts[2], parts[5]};
        boolean typed = parts.length == 4 && (parts[0].equals("live") || parts[0].equals("movie") || parts[0].equals("series"));
        if (!typed && parts.length != 3) return new Reply().text(404, "text/plain", "not found");
        int at = typed ? 1 : 0;
        String kind = typed ? parts[0] : "live", id = parts[at + 2];
        if (id.contains(".")) id = id.substring(0, id.indexOf('.'));
        JsonObject account = catalog.account(parts[at], parts[at + 1]);
        if (account == null || !Catalog.active(account)) return new Reply().text(403, "text/plain", "forbidden");
        if (!catalog.hasStream(kind, id)) return new Reply().text(404, "text/plain", "not found");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = wav.length - 1;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).split("-", -1);
            if (!r[0].isEmpty()) from = Integer.parseInt(r[0].trim());
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                return new Reply().text(416, "text/plain", "");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[to - from + 1];
        System.arraycopy(wav, from, body, 0, body.length);
        Reply reply = new Reply();
        reply.status = range != null && ex.getResponseHeaders().containsKey("Content-Range") ? 206 : 200;
        reply.type = "audio/wav";
        reply.body = body;
        return reply;
    }

    private Reply logo(HttpExchange ex, Map<String, String> q) {
        Reply reply = new Reply();
        reply.type = "image/png";
        reply.body = Media.png(ex.getRequestURI().getPath());
        return reply;
    }

    /** The panel body, with {base} and {mirror} (the same server as "localhost") filled in. */
    private Reply panel(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("upload_icon")) {
            return new Reply().text(200, "text/html; charset=utf-8",
                    "<html><body><h1>Playlist icon</h1><p>Playlist " + q.getOrDefault("playlist", "")
                            .replaceAll("[^A-Za-z0-9_-]", "") + "</p></body></html>");
        }
        String mirror = "http://localhost:" + http.getAddress().getPort();
        JsonObject body = JsonParser.parseString(catalog.text("panel.json")
                .replace("{base}", baseUrl()).replace("{mirror}", mirror)).getAsJsonObject();
        body.remove("_comment");
        return new Reply().json(body);
    }

    private Reply admin(HttpExchange ex, Map<String, String> q) {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/admin/grow")) return new Reply().json(catalog.grow());
        if (path.equals("/admin/reset")) {
            catalog.reset();
            return new Reply().text(200, "application/json", "{\"reset\":true}");
        }
        return new Reply().text(404, "text/plain", "not found");
    }
}
