/*
 * Maps anime ids prefixed kitsu:, anilist: or mal: to an IMDb-based target, so streams can be
 * requested by IMDb id. canAlternate checks the prefix, the IMDb id on the item and the manifest's
 * stream support. alternate resolves the target, fetching Cinemeta series metadata for episodes,
 * and stores results in a shared cache bounded at 64 entries.
 */
package com.cytevan.supreme;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnimeIds {
    /**
     * Insertion-ordered and guarded by synchronized blocks; lookups don't reorder it, so eviction
     * removes the oldest insert, not the least recently used.
     */
    static final LinkedHashMap<String, Target> cache = new LinkedHashMap<>();

    static final class Target {
        final String kind, id;
        Target(String kind, String id) { this.kind = kind; this.id = id; }
    }

    static boolean canAlternate(JSONObject item, String itemId, String kind, JSONObject manifest) {
        // The IMDb id is taken from imdb_id, then _imdbId, then imdbId, and must be tt followed by
        // digits.
        String imdb = item.optString("imdb_id", item.optString("_imdbId", item.optString("imdbId")));
        return (itemId.startsWith("kitsu:") || itemId.startsWith("anilist:") || itemId.startsWith("mal:"))
                && imdb.matches("tt[0-9]+")
                && StremioActivity.resource(manifest, "stream", "movie".equals(kind) ? "movie" : "series", imdb);
    }

    /**
     * Returns null for ids without an anime prefix, a missing IMDb id, an episode absent from
     * videos, no unique match, or any exception. Only non-null results are cached, so failed
     * lookups are retried.
     */
    static Target alternate(JSONObject item, String itemId, String kind) {
        if (!itemId.startsWith("kitsu:") && !itemId.startsWith("anilist:") && !itemId.startsWith("mal:")) return null;
        String imdb = item.optString("imdb_id", item.optString("_imdbId", item.optString("imdbId")));
        if (!imdb.matches("tt[0-9]+")) return null;
        String key = itemId + "|" + imdb;
        synchronized (cache) { if (cache.containsKey(key)) return cache.get(key); }
        Target resolved = null;
        try {
            if ("movie".equals(kind)) {
                // Movies map straight to the IMDb id with no network call.
                resolved = new Target("movie", imdb);
            } else {
                JSONObject episode = null;
                JSONArray videos = item.optJSONArray("videos");
                for (int i = 0; videos != null && i < videos.length(); i++) {
                    JSONObject video = videos.optJSONObject(i);
                    if (video != null && itemId.equals(video.optString("id"))) { episode = video; break; }
                }
                if (episode == null) return null;
                JSONObject meta = StremioActivity.fetch("https://v3-cinemeta.strem.io/meta/series/" + StremioActivity.enc(imdb) + ".json").optJSONObject("meta");
                JSONArray cinemaVideos = meta == null ? null : meta.optJSONArray("videos");
                String name = normalize(episode.optString("title", episode.optString("name")));
                HashSet<Integer> seasons = new HashSet<>();
                JSONObject titleMatch = null, numberMatch = null;
                int titleMatches = 0, numberMatches = 0;
                // Only Cinemeta videos with season and episode of at least 1 and an id prefixed by
                // the IMDb id are candidates, so season 0 entries are ignored.
                for (int i = 0; cinemaVideos != null && i < cinemaVideos.length(); i++) {
                    JSONObject video = cinemaVideos.optJSONObject(i);
                    if (video == null || video.optInt("season") < 1 || video.optInt("episode") < 1) continue;
                    if (!video.optString("id").startsWith(imdb + ":")) continue;
                    seasons.add(video.optInt("season"));
                    if (!name.isEmpty() && name.equals(normalize(video.optString("title", video.optString("name"))))) {
                        titleMatches++; titleMatch = video;
                    }
                    // The episode's season defaults to 1 and its episode to -1, so an episode
                    // without a number never matches by number.
                    if (episode.optInt("season", 1) == video.optInt("season") && episode.optInt("episode", -1) == video.optInt("episode")) {
                        numberMatches++; numberMatch = video;
                    }
                }
                // A unique title match wins; otherwise fall back to season/episode numbers for single-season shows
                if (titleMatches == 1) resolved = new Target("series", titleMatch.optString("id"));
                else if (seasons.size() == 1 && numberMatches == 1) resolved = new Target("series", numberMatch.optString("id"));
            }
            if (resolved != null) synchronized (cache) {
                // When full, the first inserted key is removed before adding; for example, the
                // 65th distinct result evicts the first.
                if (cache.size() >= 64) cache.remove(cache.keySet().iterator().next());
                cache.put(key, resolved);
            }
        } catch (Exception ignored) {
            return null;
        }
        return resolved;
    }

    /**
     * Applies NFKC, lowercases, and strips everything but letters and digits; for example "Episode
     * 1: Start!" becomes "episode1start".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
