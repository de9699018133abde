// Stand-in for the outside add-on servers of the Movie World (catalogue, anime catalogue, stream and
// subtitle add-ons speaking the add-on protocol) and for the anime catalogue API the app hard-codes
// (https://graphql.anilist.co), written for this project (not part of the app): a small loopback HTTP
// server with a few made-up titles (stubs/standin-data/addons.json), for tests and for running the app.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Four add-ons on one loopback port, each under its own folder ({@code ADDON} = catalogue,
 * anilibria, streams or subtitles):
 * <ul>
 * <li>/ADDON/manifest.json: the add-on's manifest.</li>
 * <li>/catalogue|anilibria/catalog/TYPE/ID[/search=Q&amp;genre=G].json: {metas} of that add-on's
 *     titles; 404 for a catalogue it does not have.</li>
 * <li>/catalogue|anilibria/meta/TYPE/ID.json: {meta}, with videos for series and anime.</li>
 * <li>/streams/stream/TYPE/ID.json: {streams} for a title or episode id: an expired 720p link
 *     (its media answers 404), two 720p copies and one 1080p copy.</li>
 * <li>/subtitles/subtitles/TYPE/ID.json: {subtitles}, an English and an Arabic SRT file.</li>
 * <li>/media/ID/VARIANT.wav: a generated WAV tone; /subs/ID/LANG.srt; /posters/NAME.png.</li>
 * </ul>
 * {@link #start} also answers POSTs to https://graphql.anilist.co through the shared HTTPS front
 * door ({@link Https}): the Page.media list of the anime in the data file, filtered by the query's
 * search, genre and startDate_like. {@link #savedAddons} is the add-on list to save for the app
 * (preferences "supreme_addons", key "manifests").
 */
public final class Addons {
    private static final String[] ADDONS = {"catalogue", "anilibria", "streams", "subtitles"};
    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final byte[] wav = Media.wav();
    private final Set<String> removed = ConcurrentHashMap.newKeySet();

    private Addons(HttpServer http, JsonObject data) {
        this.http = http;
        this.data = data;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Addons");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on 127.0.0.1 at this port (0 = any free port) and routes graphql.anilist.co here. */
    public static Addons start(int port) {
        try {
            Path file = Paths.get("stubs", "standin-data", "addons.json");
            String property = System.getProperty("standin.data");
            if (property != null) file = Paths.get(property, "addons.json");
            JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            Addons addons = new Addons(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16), data);
            Https.route("graphql.anilist.co", addons::anilist);
            return addons;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The saved add-on list: every add-on's manifest URL, enabled. */
    public String savedAddons() {
        JsonArray out = new JsonArray();
        for (String addon : ADDONS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("url", baseUrl() + "/" + addon + "/manifest.json");
            entry.addProperty("enabled", true);
            out.add(entry);
        }
        return out.toString();
    }

    /** From now on this media URL answers 404, as a link that expired after it was checked. */
    public void remove(String mediaUrl) {
        removed.add(mediaUrl.substring(baseUrl().length()));
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs alone: {@code java standin.Addons [port]}; prints the saved add-on list. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).savedAddons());
    }

    // ------------------------------------------------------------------ add-ons

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String[] parts = path.substring(1).split("/");
            for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            if (parts.length == 2 && parts[1].equals("manifest.json") && addon(parts[0])) {
                json(ex, manifest(parts[0]));
            } else if (parts.length >= 4 && addon(parts[0]) && parts[parts.length - 1].endsWith(".json")) {
                parts[parts.length - 1] = parts[parts.length - 1].substring(0, parts[parts.length - 1].length() - 5);
                JsonObject reply = resource(parts[0], parts[1], parts[2], parts[3], parts.length > 4 ? parts[4] : "");
                if (reply == null) send(ex, 404, "application/json", "{\"err\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                else json(ex, reply);
            } else if (parts.length == 3 && parts[0].equals("media") && title(parts[1]) != null
                    && !parts[2].startsWith("expired") && !removed.contains(path)) {
                send(ex, 200, "audio/wav", wav);
            } else if (parts.length == 3 && parts[0].equals("subs") && title(parts[1]) != null
                    && data.getAsJsonObject("subtitles").has(parts[2].replace(".srt", ""))) {
                String line = data.getAsJsonObject("subtitles").get(parts[2].replace(".srt", "")).getAsString();
                send(ex, 200, "application/x-subrip", ("1\n00:00:00,000 --> 00:01:00,000\n" + line + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && parts[0].equals("posters")) {
                send(ex, 200, "image/png", Media.png(parts[1]));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean addon(String name) {
        for (String addon : ADDONS) if (addon.equals(name)) return true;
        return false;
    }

    private JsonObject manifest(String addon) {
        JsonObject m = new JsonObject();
        m.addProperty("id", "standin." + addon);
        m.addProperty("version", "1.0.0");
        JsonArray resources = new JsonArray(), catalogs = new JsonArray();
        String[] types;
        if (addon.equals("catalogue")) {
            m.addProperty("name", "Stand-in Catalogue");
            resources.add("catalog");
            resources.add("meta");
            types = new String[]{"movie", "series"};
            for (String type : types) catalogs.add(catalog(type, "top", "Popular", true));
        } else if (addon.equals("anilibria")) {
            m.addProperty("name", "AniLibria");
            resources.add("catalog");
            JsonObject meta = new JsonObject();
            meta.addProperty("name", "meta");
            meta.add("types", array("anime", "movie"));
            meta.add("idPrefixes", array("alb:"));
            resources.add(meta);
            types = new String[]{"anime", "movie"};
            catalogs.add(catalog("anime", "anilibria-new", "New releases", false));
        } else {
            m.addProperty("name", addon.equals("streams") ? "Stand-in Streams" : "Stand-in Subtitles");
            resources.add(addon.equals("streams") ? "stream" : "subtitles");
            types = new String[]{"movie", "series", "anime"};
        }
        m.add("resources", resources);
        m.add("types", array(types));
        m.add("idPrefixes", array(addon.equals("anilibria") ? new String[]{"alb:"}
                : addon.equals("catalogue") ? new String[]{"tt"} : new String[]{"tt", "alb:"}));
        m.add("catalogs", catalogs);
        return m;
    }

    private static JsonObject catalog(String type, String id, String name, boolean filters) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty("id", id);
        c.addProperty("name", name);
        JsonArray extra = new JsonArray();
        JsonObject search = new JsonObject();
        search.addProperty("name", "search");
        extra.add(search);
        if (filters) {
            JsonObject genre = new JsonObject();
            genre.addProperty("name", "genre");
            genre.add("options", array("Comedy", "Drama", "Mystery"));
            extra.add(genre);
        }
        c.add("extra", extra);
        return c;
    }

    /** The reply of one resource request, or null for 404. */
    private JsonObject resource(String addon, String resource, String type, String id, String extra) {
        JsonObject reply = new JsonObject();
        if (resource.equals("catalog") && (addon.equals("catalogue") && id.equals("top")
                || addon.equals("anilibria") && id.equals("anilibria-new") && type.equals("anime"))) {
            String search = param(extra, "search"), genre = param(extra, "genre");
            JsonArray metas = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("titles")) {
                JsonObject t = e.getAsJsonObject();
                if (!t.get("addon").getAsString().equals(addon)) continue;
                if (addon.equals("catalogue") && !t.get("type").getAsString().equals(type)) continue;
                if (search != null && !t.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
                if (genre != null && !t.getAsJsonArray("genres").contains(new com.google.gson.JsonPrimitive(genre))) continue;
                metas.add(meta(t, false));
            }
            reply.add("metas", metas);
            return reply;
        }
        JsonObject t = title(id);
        if (resource.equals("meta") && t != null && t.get("id").getAsString().equals(id)
                && t.get("addon").getAsString().equals(addon) && t.get("type").getAsString().equals(type)) {
            reply.add("meta", meta(t, true));
            return reply;
        }
        if (resource.equals("stream") && addon.equals("streams") && t != null) {
            JsonArray streams = new JsonArray();
            String name = t.get("name").getAsString();
            streams.add(stream(id, "expired-720", "720p", name + " · WEB · old link"));
            streams.add(stream(id, "720-a", "720p", name + " · WEB copy A"));
            streams.add(stream(id, "720-b", "720p", name + " · BluRay copy B"));
            streams.add(stream(id, "1080", "1080p", name + " · WEB"));
            reply.add("streams", streams);
            return reply;
        }
        if (resource.equals("subtitles") && addon.equals("subtitles") && t != null) {
            JsonArray subtitles = new JsonArray();
            for (String lang : data.getAsJsonObject("subtitles").keySet()) {
                JsonObject s = new JsonObject();
                s.addProperty("id", id + "-" + lang);
                s.addProperty("url", baseUrl() + "/subs/" + encode(id) + "/" + lang + ".srt");
                s.addProperty("lang", lang);
                subtitles.add(s);
            }
            reply.add("subtitles", subtitles);
            return reply;
        }
        return null;
    }

    private JsonObject meta(JsonObject t, boolean full) {
        JsonObject m = new JsonObject();
        for (String key : new String[]{"id", "type", "name", "year", "description"}) m.add(key, t.get(key));
        m.add("genres", t.get("genres"));
        m.addProperty("poster", baseUrl() + "/posters/" + encode(t.get("id").getAsString()) + ".png");
        if (full && t.has("runtime")) m.add("runtime", t.get("runtime"));
        if (full && t.has("episodes")) {
            JsonArray videos = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("episodes")) {
                JsonArray ep = e.getAsJsonArray();
                JsonObject video = new JsonObject();
                video.addProperty("id", t.get("id").getAsString() + ":" + ep.get(0).getAsInt() + ":" + ep.get(1).getAsInt());
                video.add("season", ep.get(0));
                video.add("episode", ep.get(1));
                video.add("title", ep.get(2));
                videos.add(video);
            }
            m.add("videos", videos);
        }
        return m;
    }

    private JsonObject stream(String id, String variant, String quality, String title) {
        JsonObject s = new JsonObject();
        s.addProperty("name", "Stand-in " + quality);
        s.addProperty("title", title);
        s.addProperty("url", baseUrl() + "/media/" + encode(id) + "/" + variant + ".wav");
        return s;
    }

    /** The title with this id, or whose episode ids ("ID:season:episode") start with it. */
    private JsonObject title(String id) {
        for (JsonElement e : data.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            String own = t.get("id").getAsString();
            if (own.equals(id) || t.has("episodes") && id.startsWith(own + ":")) return t;
        }
        return null;
    }

    private static String param(String extra, String name) {
        for (String pair : extra.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    // ------------------------------------------------------------------ anime catalogue API

    private void anilist(HttpExchange ex) throws IOException {
        // Only the "query" text is read from the body, and any "variables" object is ignored. A
        // search, genre or year passed as a GraphQL variable therefore filters nothing here,
        // whereas AniList would apply it.
        try {
            String query = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("query").getAsString();
            // These are regular-expression lookups, not a GraphQL parse. Only the first string
            // literal written directly after "name:" with no space is found, anywhere in the query
            // text. An argument written as "search: \"x\"" or given as a number is missed, and
            // that filter is left off, whereas AniList accepts both forms.
            String search = quoted(query, "search"), genre = quoted(query, "genre"), year = quoted(query, "startDate_like");
            JsonArray media = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("anilist")) {
                JsonObject a = e.getAsJsonObject();
                String names = (a.get("romaji").getAsString() + " " + (a.get("english").isJsonNull() ? "" : a.get("english").getAsString()))
                        .toLowerCase(Locale.ROOT);
                // A title matches on a plain case-insensitive substring of the romaji and English
                // names. AniList's search also ranks loosely matching titles and looks at other
                // names, so the two can return different sets for the same text.
                if (search != null && !names.contains(search.toLowerCase(Locale.ROOT))) continue;
                if (genre != null && !a.getAsJsonArray("genres").contains(new com.google.gson.JsonPrimitive(genre))) continue;
                // The year only matches when startDate_like is exactly the year followed by "%",
                // as in "2023%". Any other pattern excludes every title here, while AniList treats
                // it as a LIKE pattern over the start date.
                if (year != null && !(a.get("year").getAsString() + "%").equals(year)) continue;
                // Every entry always carries id, title, averageScore, coverImage, genres and
                // startDate, whatever fields the query selects. AniList returns only the selected
                // fields. Cover URLs point at this server's generated posters.
                JsonObject m = new JsonObject(), title = new JsonObject(), cover = new JsonObject(), start = new JsonObject();
                m.add("id", a.get("id"));
                title.add("romaji", a.get("romaji"));
                title.add("english", a.get("english"));
                m.add("title", title);
                m.add("averageScore", a.get("score"));
                cover.addProperty("large", baseUrl() + "/posters/anilist-" + a.get("id").getAsString() + ".png");
                m.add("coverImage", cover);
                m.add("genres", a.get("genres"));
                start.add("year", a.get("year"));
                m.add("startDate", start);
                media.add(m);
            }
            // Every match comes back in one Page, with no pageInfo and no regard for page or
            // perPage arguments. AniList caps a page's size and reports paging details.
            JsonObject page = new JsonObject(), root = new JsonObject(), reply = new JsonObject();
            page.add("media", media);
            root.add("Page", page);
            reply.add("data", root);
            json(ex, reply);
        } catch (Exception e) {
            // Any failure, including a body without a "query" string, gives this fixed 400
            // message. AniList reports the actual error for each problem.
            send(ex, 400, "application/json", "{\"errors\":[{\"message\":\"Bad request\"}]}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON string after "name:" in a GraphQL argument list, or null. */
    private static String quoted(String query, String name) {
        Matcher m = Pattern.compile("\\b" + name + ":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(query);
        return m.find() ? JsonParser.parseString(m.group(1)).getAsString() : null;
    }

    // ------------------------------------------------------------------ plumbing

    private static JsonArray array(String... values) {
        JsonArray out = new JsonArray();
        for (String v : values) out.add(v);
        return out;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
