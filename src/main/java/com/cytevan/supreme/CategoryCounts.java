/*
 * Returns how many entries one category row of a live, movie or series adapter holds, or 0 on any
 * failure. Adapter and item values are read through LiveMenus, and a helper class is loaded by
 * name. There are three paths. Live rows from position 5 onward count the channels saved for a
 * preference group. Server and "all" categories run a count query on the matching table, with
 * results kept per adapter. Every other category counts the list returned by a per-type lookup.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Counts the entries of a category shown by a live, movie or series category adapter.
 */
public final class CategoryCounts {
    /**
     * Each adapter maps to one Cache, and the weak keys let that Cache go once the adapter is no
     * longer referenced.
     */
    static final WeakHashMap<Object, Cache> cached = new WeakHashMap<>();

    public static int count(Object adapter, Object item, int position) {
        try {
            Context context = (Context) LiveMenus.get(adapter, "context");
            boolean live = adapter.getClass().getSimpleName().contains("LiveCategory");
            boolean m3u = (boolean) LiveMenus.get(adapter, "is_m3u");
            // The type is 0 for live, 1 for movie and 2 for series; is_movie is read only for
            // adapters that are not live.
            int type = live ? 0 : (boolean) LiveMenus.get(adapter, "is_movie") ? 1 : 2;
            String id = String.valueOf(LiveMenus.call(item, "getId"));

            Class<?> helperClass = Class.forName("com.fenvozo.livestore.helper.RealmController");
            Object helper = helperClass.getMethod("with").invoke(null);
            List<?> groups = live ? (List<?>) LiveMenus.call(LiveMenus.get(adapter, "preferenceHelper"),
                "getSharedPreferenceMyGroupCategory") : Collections.emptyList();
            // Group rows fill positions 5 through 4 plus the group count; with 3 groups, position
            // 6 selects group 1.
            if (live && position >= 5 && position < 5 + groups.size()) {
                Object preferences = LiveMenus.get(adapter, "preferenceHelper");
                int group = position - 5;
                if (group < 0 || group >= groups.size()) return 0;
                // Looks up the channels whose names are saved for that group and counts them.
                Object result = LiveMenus.call(helper, "getEpgChannelsByNameArray",
                    (List<?>) LiveMenus.call(preferences, "getSharedPreferenceMyGroupChannels", String.valueOf(groups.get(group))), "");
                return ((List<?>) result).size();
            }

            if (InitialCategory.server(id) || "all_id".equals(id)) {
                // Counts are kept per adapter for five seconds
                Cache cache = cached.get(adapter);
                // A stale cache is replaced whole, so every id for that adapter is recounted; for
                // example, one created at 10000 ms is dropped at 15001 ms.
                if (cache == null || SystemClock.elapsedRealtime() - cache.created > 5000L) {
                    cache = new Cache();
                    cached.put(adapter, cache);
                }
                Integer existing = cache.counts.get(id);
                if (existing != null) return existing;
                Object realm = LiveMenus.get(helper, "realm");
                Class<?> table = Class.forName("com.fenvozo.livestore.models." +
                    (type == 0 ? "EPGChannel" : type == 1 ? "MovieModel" : "SeriesModel"));
                Object query = realm.getClass().getMethod("where", Class.class).invoke(realm, table);
                // The "all_id" category counts the whole table with no filter.
                if (!"all_id".equals(id)) {
                    String field = m3u ? "category_name" : "category_id";
                    String value = m3u ? String.valueOf(LiveMenus.call(item, "getName")) : id;
                    // M3U names keep only the part after the "!@#%" separator
                    if (m3u && value.contains("!@#%")) value = value.split("!@#%", -1)[1];
                    query = query.getClass().getMethod("equalTo", String.class, String.class).invoke(query, field, value);
                }
                // The query's count comes back as a Number and is narrowed to int.
                int result = ((Number) query.getClass().getMethod("count").invoke(query)).intValue();
                cache.counts.put(id, result);
                return result;
            }

            String method = type == 0 ? "getLiveChannelsByCategory" :
                type == 1 ? "getMovieModelsByCategory" : "getSeriesModelsByCategory";
            // A result that is not a List counts as 0.
            Object result = LiveMenus.call(helper, method, item, "", m3u, 0);
            return result instanceof List ? ((List<?>) result).size() : 0;
        } catch (Exception error) {
            Log.w("SupremeNavigation", "Category count unavailable", error);
            return 0;
        }
    }

    /**
     * Holds counts by category id plus a creation time from elapsedRealtime, which is unaffected
     * by wall-clock changes.
     */
    static final class Cache {
        final HashMap<String, Integer> counts = new HashMap<>();
        long created = SystemClock.elapsedRealtime();
    }
}
