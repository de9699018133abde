// Stand-in for the outside IPTV/panel server, written for this project (not part of the app):
// the accounts, categories, channels, movies and series it serves, read from stubs/standin-data/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The server's data. Kinds are "live", "vod" and "series"; each has "categories" and "items" as
 * in catalog.json. {@link #grow()} adds one item to every category, {@link #reset()} reloads the
 * files. All methods are synchronized because the HTTP threads share one instance.
 */
final class Catalog {
    static final String[] KINDS = {"live", "vod", "series"};
    private static final int PROGRAMME_SECONDS = 30 * 60;

    private final Path dir;
    private JsonObject data;
    private JsonArray accounts;
    private int grown;

    Catalog(Path dir) {
        this.dir = dir;
        reset();
    }

    synchronized void reset() {
        try {
            data = read("catalog.json");
            accounts = read("accounts.json").getAsJsonArray("accounts");
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in data missing in " + dir, e);
        }
        grown = 0;
    }

    JsonObject read(String name) throws IOException {
        return JsonParser.parseString(text(name)).getAsJsonObject();
    }

    String text(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** The account with this username and password, or null. */
    synchronized JsonObject account(String user, String pass) {
        if (user == null || pass == null) return null;
        for (JsonElement e : accounts) {
            JsonObject a = e.getAsJsonObject();
            if (user.equals(a.get("username").getAsString()) && pass.equals(a.get("password").getAsString())) return a;
        }
        return null;
    }

    /**
     * Wall-clock seconds from java.time, which Robolectric does not intercept, so the server keeps
     * real time like an outside server even when it runs inside a Robolectric test.
     */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** Active status and an expiry of 0 or in the future. */
    static boolean active(JsonObject account) {
        long exp = Long.parseLong(account.get("exp_date").getAsString());
        return "Active".equals(account.get("status").getAsString())
                && (exp == 0 || exp > now());
    }

    private JsonArray items(String kind) {
        return data.getAsJsonObject(kind).getAsJsonArray("items");
    }

    /** [{category_id, category_name, parent_id}] of one kind. */
    synchronized JsonArray categories(String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonObject(kind).getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("parent_id", 0);
            out.add(c);
        }
        return out;
    }

    private String categoryName(String kind, String id) {
        for (JsonElement e : data.getAsJsonObject(kind).getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("category_id").getAsString().equals(id)) return c.get("category_name").getAsString();
        }
        return "";
    }

    private String added(JsonObject item) {
        return str(item, "added", "1704067200");
    }

    private static String str(JsonObject item, String key, String fallback) {
        return item.has(key) ? item.get(key).getAsString() : fallback;
    }

    static String logo(String host, Object id) {
        return host + "/logo/" + id + ".png";
    }

    /** The Xtream stream list of one kind (get_live_streams, get_vod_streams, get_series). */
    synchronized JsonArray streams(String kind, String host) {
        JsonArray out = new JsonArray();
        int num = 0;
        for (JsonElement e : items(kind)) {
            JsonObject it = e.getAsJsonObject();
            int id = it.get("id").getAsInt();
            JsonObject s = new JsonObject();
            s.addProperty("num", ++num);
            s.addProperty("name", it.get("name").getAsString());
            if (kind.equals("series")) {
                fillSeries(s, it, host);
            } else {
                boolean live = kind.equals("live");
                s.addProperty("stream_type", live ? "live" : "movie");
                s.addProperty("stream_id", id);
                s.addProperty("stream_icon", logo(host, id));
                if (live) {
                    s.addProperty("epg_channel_id", str(it, "epg_channel_id", "ch" + id + ".standin"));
                } else {
                    String rating = str(it, "rating", "0");
                    s.addProperty("rating", rating);
                    s.addProperty("rating_5based", Double.parseDouble(rating) / 2);
                }
                s.addProperty("added", added(it));
                s.addProperty("is_adult", "0");
                s.addProperty("category_id", it.get("category_id").getAsString());
                if (live) {
                    s.addProperty("custom_sid", "");
                    // Archive flags are 0 for every channel here, whereas a real panel reports
                    // each channel's own catch-up setting and number of archive days.
                    s.addProperty("tv_archive", 0);
                    s.addProperty("direct_source", "");
                    s.addProperty("tv_archive_duration", 0);
                } else {
                    // Every movie is listed as mp4 here, whereas a real panel gives the extension
                    // of each movie's stored file.
                    s.addProperty("container_extension", "mp4");
                    s.addProperty("custom_sid", "");
                    s.addProperty("direct_source", "");
                }
            }
            out.add(s);
        }
        return out;
    }

    private void fillSeries(JsonObject s, JsonObject it, String host) {
        int id = it.get("id").getAsInt();
        String rating = str(it, "rating", "0");
        s.addProperty("series_id", id);
        s.addProperty("cover", logo(host, id));
        s.addProperty("plot", str(it, "plot", ""));
        // Cast and director are always empty here, whereas a real panel fills them from the
        // title's metadata when it has any.
        s.addProperty("cast", "");
        s.addProperty("director", "");
        s.addProperty("genre", str(it, "genre", ""));
        s.addProperty("releaseDate", str(it, "year", "2020") + "-01-01");
        s.addProperty("last_modified", added(it));
        s.addProperty("rating", rating);
        s.addProperty("rating_5based", Double.parseDouble(rating) / 2);
        s.add("backdrop_path", new JsonArray());
        s.addProperty("youtube_trailer", "");
        // The run time is the same "10" for every series here, rather than each series' own value.
        s.addProperty("episode_run_time", "10");
        s.addProperty("category_id", it.get("category_id").getAsString());
    }

    private JsonObject find(String kind, String id) {
        for (JsonElement e : items(kind)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Episodes of a series as {season: [{id, episode_num, title, season}]}; ids are series id × 100 + n. */
    private static JsonObject seasons(JsonObject series) {
        JsonObject out = new JsonObject();
        int n = 0;
        for (Map.Entry<String, JsonElement> season : series.getAsJsonObject("seasons").entrySet()) {
            JsonArray list = new JsonArray();
            int episode = 0;
            for (JsonElement title : season.getValue().getAsJsonArray()) {
                JsonObject ep = new JsonObject();
                ep.addProperty("id", String.valueOf(series.get("id").getAsInt() * 100 + ++n));
                ep.addProperty("episode_num", ++episode);
                ep.addProperty("title", title.getAsString());
                ep.addProperty("season", Integer.parseInt(season.getKey()));
                list.add(ep);
            }
            out.add(season.getKey(), list);
        }
        return out;
    }

    /** get_series_info: {"seasons", "info", "episodes"}, or null for an unknown series. */
    synchronized JsonObject seriesInfo(String seriesId, String host) {
        JsonObject it = find("series", seriesId);
        if (it == null) return null;
        JsonObject info = new JsonObject();
        info.addProperty("name", it.get("name").getAsString());
        fillSeries(info, it, host);
        info.remove("series_id");
        JsonObject episodes = seasons(it);
        JsonArray seasonList = new JsonArray();
        for (Map.Entry<String, JsonElement> season : episodes.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("season_number", Integer.parseInt(season.getKey()));
            s.addProperty("name", "Season " + season.getKey());
            s.addProperty("episode_count", season.getValue().getAsJsonArray().size());
            s.addProperty("cover", logo(host, seriesId));
            seasonList.add(s);
            for (JsonElement e : season.getValue().getAsJsonArray()) {
                JsonObject ep = e.getAsJsonObject();
                ep.addProperty("title", it.get("name").getAsString() + " - S" + two(ep.get("season").getAsInt())
                        + "E" + two(ep.get("episode_num").getAsInt()) + " - " + ep.get("title").getAsString());
                // Every episode is listed as mp4 with the same length, Media.SECONDS, which the
                // duration string shows as 00:00:10. A real panel reports each episode file's own
                // extension and length instead.
                ep.addProperty("container_extension", "mp4");
                JsonObject epInfo = new JsonObject();
                epInfo.addProperty("movie_image", logo(host, seriesId));
                epInfo.addProperty("plot", str(it, "plot", ""));
                epInfo.addProperty("duration_secs", Media.SECONDS);
                epInfo.addProperty("duration", String.format("00:00:%02d", Media.SECONDS));
                epInfo.addProperty("rating", str(it, "rating", "0"));
                ep.add("info", epInfo);
                ep.addProperty("custom_sid", "");
                ep.addProperty("added", added(it));
                ep.addProperty("direct_source", "");
            }
        }
        JsonObject out = new JsonObject();
        out.add("seasons", seasonList);
        out.add("info", info);
        out.add("episodes", episodes);
        return out;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** get_short_epg: programmes of 30 minutes, the first one running now. */
    synchronized JsonObject shortEpg(String streamId, int limit) {
        return programmes(streamId, 0, limit);
    }

    /**
     * get_simple_data_table: the last four hours of programmes, the one running now and the next
     * two; those already over have has_archive 1 (every channel keeps an archive here).
     */
    synchronized JsonObject simpleDataTable(String streamId) {
        return programmes(streamId, -8, 11);
    }

    /** limit programmes of 30 minutes, from the one running now plus first (negative: earlier). */
    private JsonObject programmes(String streamId, int first, int limit) {
        JsonArray listings = new JsonArray();
        JsonObject channel = find("live", streamId);
        if (channel != null) {
            List<String> titles = new ArrayList<>();
            if (channel.has("epg")) channel.getAsJsonArray("epg").forEach(t -> titles.add(t.getAsString()));
            if (titles.isEmpty()) titles.add(channel.get("name").getAsString() + " Live");
            String epgId = str(channel, "epg_channel_id", "ch" + streamId + ".standin");
            // The guide is generated here rather than imported: slots align to whole half hours of
            // wall-clock time, and titles cycle through the channel's epg list by slot number. A
            // real panel instead returns the listings it has loaded for the channel.
            long start = now() / PROGRAMME_SECONDS * PROGRAMME_SECONDS;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Base64.Encoder b64 = Base64.getEncoder();
            for (int i = first; i < first + limit; i++) {
                long from = start + (long) i * PROGRAMME_SECONDS, to = from + PROGRAMME_SECONDS;
                String title = titles.get((int) (from / PROGRAMME_SECONDS % titles.size()));
                JsonObject p = new JsonObject();
                p.addProperty("id", String.valueOf(from / PROGRAMME_SECONDS % 100000 * 10000 + Integer.parseInt(streamId) % 10000));
                p.addProperty("epg_id", "1");
                p.addProperty("title", b64.encodeToString(title.getBytes(StandardCharsets.UTF_8)));
                p.addProperty("lang", "en");
                p.addProperty("start", format.format(new Date(from * 1000)));
                p.addProperty("end", format.format(new Date(to * 1000)));
                p.addProperty("description", b64.encodeToString((title + " on " + channel.get("name").getAsString())
                        .getBytes(StandardCharsets.UTF_8)));
                p.addProperty("channel_id", epgId);
                p.addProperty("start_timestamp", String.valueOf(from));
                p.addProperty("stop_timestamp", String.valueOf(to));
                p.addProperty("stream_id", streamId);
                p.addProperty("now_playing", i == 0 ? 1 : 0);
                p.addProperty("has_archive", i < 0 ? 1 : 0);
                listings.add(p);
            }
        }
        JsonObject out = new JsonObject();
        out.add("epg_listings", listings);
        return out;
    }

    /** True when a stream of this kind ("live", "movie" or "series" episode) has this id. */
    synchronized boolean hasStream(String kind, String id) {
        if (kind.equals("live")) return find("live", id) != null;
        if (kind.equals("movie")) return find("vod", id) != null;
        for (JsonElement e : items("series")) {
            for (Map.Entry<String, JsonElement> s : seasons(e.getAsJsonObject()).entrySet()) {
                for (JsonElement ep : s.getValue().getAsJsonArray()) {
                    if (ep.getAsJsonObject().get("id").getAsString().equals(id)) return true;
                }
            }
        }
        return false;
    }

    /** The #EXTM3U playlist: live as /live/u/p/id.ext, movies /movie/u/p/id.mp4, episodes /series/u/p/id.mp4. */
    synchronized String m3u(String host, String user, String pass, String liveExt) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        String creds = "/" + user + "/" + pass + "/";
        for (JsonElement e : items("live")) {
            JsonObject it = e.getAsJsonObject();
            String id = it.get("id").getAsString();
            entry(out, str(it, "epg_channel_id", "ch" + id + ".standin"), it.get("name").getAsString(), logo(host, id),
                    categoryName("live", it.get("category_id").getAsString()), host + "/live" + creds + id + "." + liveExt);
        }
        for (JsonElement e : items("vod")) {
            JsonObject it = e.getAsJsonObject();
            String id = it.get("id").getAsString();
            entry(out, "", it.get("name").getAsString(), logo(host, id),
                    categoryName("vod", it.get("category_id").getAsString()), host + "/movie" + creds + id + ".mp4");
        }
        for (JsonElement e : items("series")) {
            JsonObject it = e.getAsJsonObject();
            String group = categoryName("series", it.get("category_id").getAsString());
            for (Map.Entry<String, JsonElement> s : seasons(it).entrySet()) {
                for (JsonElement ep : s.getValue().getAsJsonArray()) {
                    JsonObject o = ep.getAsJsonObject();
                    String title = it.get("name").getAsString() + " S" + two(o.get("season").getAsInt())
                            + " E" + two(o.get("episode_num").getAsInt());
                    entry(out, "", title, logo(host, it.get("id").getAsString()), group,
                            host + "/series" + creds + o.get("id").getAsString() + ".mp4");
                }
            }
        }
        return out.toString();
    }

    private static void entry(StringBuilder out, String tvgId, String name, String logo, String group, String url) {
        out.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name)
                .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append("\",")
                .append(name).append('\n').append(url).append('\n');
    }

    /** Adds one new item (new id, added = now) to every category; returns the number added per kind. */
    synchronized JsonObject grow() {
        grown++;
        JsonObject counts = new JsonObject();
        for (String kind : KINDS) {
            int max = 0;
            for (JsonElement e : items(kind)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
            int added = 0;
            for (JsonElement c : data.getAsJsonObject(kind).getAsJsonArray("categories")) {
                JsonObject cat = c.getAsJsonObject();
                JsonObject it = new JsonObject();
                it.addProperty("id", ++max);
                it.addProperty("name", cat.get("category_name").getAsString() + " Extra " + grown);
                it.addProperty("category_id", cat.get("category_id").getAsString());
                it.addProperty("added", String.valueOf(now()));
                if (kind.equals("series")) {
                    JsonObject seasons = new JsonObject();
                    JsonArray titles = new JsonArray();
                    titles.add("Part One");
                    titles.add("Part Two");
                    seasons.add("1", titles);
                    it.add("seasons", seasons);
                }
                items(kind).add(it);
                added++;
            }
            counts.addProperty(kind, added);
        }
        return counts;
    }
}
