/*
 * Fetches one page of popular, non-adult anime from the AniList GraphQL endpoint and keeps recent
 * answers in a private preferences file. anime is the entry point: it serves a cached answer
 * younger than five minutes, otherwise calls request, stores the new answer and evicts the oldest
 * entries. When request throws, anime returns the stale cached answer if there is one. retryAfter
 * is shared between calls, so after a 403 or 429 reply request refuses to contact the server until
 * that time passes.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/** AniList catalogue queries backed by a small preferences cache. */
public final class MovieWorldNetwork {
    /**
     * Set by request to five minutes ahead on HTTP 403, or to the server's Retry-After delay on
     * 429. Volatile, so a value written on one thread is seen by calls on other threads.
     */
    static volatile long retryAfter; // no requests are made before this time

    /**
     * Returns the catalogue page for the filters, cached for five minutes;
     * falls back to a stale cached result when the request fails.
     */
    static JSONObject anime(Context context, String query, String genre,
        String year) throws Exception {
        SharedPreferences cache = context.getSharedPreferences(
            "supreme_anime_catalogue", Context.MODE_PRIVATE);
        // The three filters are joined by newlines and hashed to hex. For example, "naruto",
        // "All", "All" hashes the text "naruto\nAll\nAll". Each entry is a result_<hex> and
        // time_<hex> pair in the same file.
        String key = Integer.toHexString((query + "\n" + genre + "\n" + year).hashCode());
        String stored = cache.getString("result_" + key, null);
        long storedAt = cache.getLong("time_" + key, 0);
        // A missing time reads as 0, so an entry without one always counts as stale and is
        // refetched.
        if (stored != null && System.currentTimeMillis() - storedAt < 300000)
            return new JSONObject(stored);
        // A stale value is still held in stored, so it can serve as the fallback on failure.
        try {
            JSONObject live = request(query, genre, year);
            String response = live.toString();
            // Keep a bounded fallback; very large results are returned without being stored.
            if (response.length() < 250000) {
                SharedPreferences.Editor editor = cache.edit()
                    .putString("result_" + key, response)
                    .putLong("time_" + key, System.currentTimeMillis());
                // Collects every cached key, without its "result_" prefix, so the oldest can be
                // evicted before this write is applied.
                ArrayList<String> keys = new ArrayList<>();
                for (String entryKey : cache.getAll().keySet())
                    if (entryKey.startsWith("result_")) keys.add(entryKey.substring(7));
                // The comparator reads the committed times, so the entry being rewritten still
                // sorts by its previous time.
                Collections.sort(keys, (left, right) -> Long.compare(
                    cache.getLong("time_" + left, 0), cache.getLong("time_" + right, 0)));
                // Trims the list to 23. With the new entry that leaves at most 24 stored. The
                // current key is never deleted, even when it sorts oldest.
                while (keys.size() >= 24) {
                    String oldest = keys.remove(0);
                    if (!oldest.equals(key)) {
                        editor.remove("result_" + oldest).remove("time_" + oldest);
                    }
                }
                editor.apply();
            }
            return live;
        } catch (Exception error) {
            Log.w("SupremeAnimeCatalogue", String.valueOf(error.getMessage()));
            // With nothing cached there is no fallback, so the original exception reaches the
            // caller.
            if (stored == null) throw error;
            return new JSONObject(stored);
        }
    }

    static JSONObject request(String query, String genre,
        String year) throws Exception {
        if (System.currentTimeMillis() < retryAfter)
            throw new IOException("Anime catalogue temporarily busy; retry later");
        // JSONObject.quote turns the user text into an escaped, double-quoted literal that is safe
        // to put inside the GraphQL arguments.
        String filter = query.isEmpty()
            ? "type:ANIME,sort:POPULARITY_DESC,isAdult:false"
            : "type:ANIME,sort:POPULARITY_DESC,isAdult:false,search:"
                + JSONObject.quote(query);
        // "All" and "Animation" add no genre filter.
        if (!genre.equals("All") && !genre.equals("Animation"))
            filter += ",genre:" + JSONObject.quote(genre);
        // The year becomes a prefix match on the start date. For example, "2019" becomes
        // startDate_like:"2019%".
        if (!year.equals("All"))
            filter += ",startDate_like:" + JSONObject.quote(year + "%");
        String graphql = "{Page(page:1,perPage:24){media("
            + filter + "){id title{romaji english} averageScore coverImage{large}"
            + " genres startDate{year}}}}";
        byte[] body = new JSONObject().put("query", graphql)
            .toString().getBytes("UTF-8");
        NetworkClients.Reply reply = NetworkClients
            .json("https://graphql.anilist.co", body);
        int status = reply.code;
        if (status != 200) {
            if (status == 403) retryAfter = System.currentTimeMillis() + 300000;
            if (status == 429) {
                // A number of seconds such as "120" gives 120000 ms. An HTTP date gives the time
                // left until that moment. Both are floored at 1000 ms. A missing or unreadable
                // header fails both parses and keeps 60000 ms.
                String value = reply.header("Retry-After");
                long delay = 60000;
                try {
                    delay = Math.max(1000, Long.parseLong(value) * 1000L);
                } catch (Exception parseError) {
                    try {
                        delay = Math.max(1000, new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                            .parse(value).getTime() - System.currentTimeMillis());
                    } catch (Exception ignored) { }
                }
                retryAfter = System.currentTimeMillis() + delay;
            }
            // Any status other than 200 ends in this exception, whether or not a back-off was set.
            throw new IOException("Anime catalogue HTTP " + status);
        }
        JSONObject json = new JSONObject(reply.text);
        // GraphQL can report failures in an "errors" field even on HTTP 200.
        if (json.has("errors")) throw new IOException("Anime metadata unavailable");
        return json;
    }
}
