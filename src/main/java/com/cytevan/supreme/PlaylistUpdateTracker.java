/*
 * Tracks, for three tabs indexed 0 to 2, how many items each tab loaded and how many of those are
 * new against a baseline of known item keys. begin resets the counters and arms tracking, record
 * fills in one tab's counts from the items it received, state hands readers a copy, and end
 * disarms and resets. All four synchronize on the class, so they share one consistent set of
 * arrays. Keys come from identity, which prefers the URL or the id according to the flag given to
 * begin; tab 2 uses series ids.
 */
package com.cytevan.supreme;

import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlaylistUpdateTracker {

    /**
     * Built inside state() under the class lock, so the cloned arrays and completed, the number of
     * ready tabs, agree with each other.
     */
    public static final class State {
        public final int[] added;
        public final int[] loaded;
        public final boolean[] ready;
        public final int completed;

        State() {
            this.added = PlaylistUpdateTracker.added.clone();
            this.loaded = PlaylistUpdateTracker.loaded.clone();
            this.ready = PlaylistUpdateTracker.ready.clone();

            int c = 0;
            for (boolean r : ready) {
                if (r) c++;
            }
            this.completed = c;
        }
    }

    /**
     * -1 in added means no new-item count is known: before begin, after end, or when there is no
     * baseline.
     */
    private static final int[] added = new int[]{-1,-1,-1};
    private static final int[] loaded = new int[]{0,0,0};
    private static final boolean[] ready = new boolean[]{false,false,false};

    /**
     * Caches reflective getters by class name and method name so each is looked up once; a
     * concurrent map because identity is public and runs outside the class lock.
     */
    private static final Map<String, Method> getters = new ConcurrentHashMap<>();
    private static boolean active = false;
    /**
     * One key set per tab, indexed by tab in record, so a non-null baseline needs a non-null set
     * for each tab that is recorded.
     */
    private static Set<String>[] baseline = null;
    private static boolean urlFirst = false;

    public static synchronized void begin(Set<String>[] base, boolean preferUrl) {
        baseline = base;
        urlFirst = preferUrl;
        active = true;

        // With a baseline added starts at 0 per tab; without one it stays -1, matching what record
        // later writes.
        Arrays.fill(added, (base == null ? -1 : 0));
        Arrays.fill(loaded, 0);
        Arrays.fill(ready, false);
    }

    public static synchronized void end() {
        active = false;
        baseline = null;

        Arrays.fill(added, -1);
        Arrays.fill(loaded, 0);
        Arrays.fill(ready, false);
    }

    public static synchronized State state() {
        return new State();
    }

    /**
     * Any failure, including a missing method, yields an empty string, which identity treats as an
     * absent value.
     */
    private static String read(Object o, String method) {
        try {
            String key = o.getClass().getName() + "#" + method;
            Method m = getters.get(key);

            if (m == null) {
                m = o.getClass().getMethod(method);
                getters.put(key, m);
            }

            Object v = m.invoke(o);
            return v == null ? "" : String.valueOf(v).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Key of an item: its URL or id (series id for tab 2, stream id otherwise),
     * whichever urlFirst prefers, with the other one as fallback.
     */
    public static String identity(Object o, int tab, boolean urlFirst) {
        if (o == null) return "";
        String id;

        // Each branch tries the preferred source, then the other when the first is empty or the
        // text null; for example with urlFirst and an empty URL, a stream id of 42 gives the key
        // 42.
        if (tab != 2 && o instanceof EPGChannel) {
            EPGChannel c = (EPGChannel) o;
            id = clean(urlFirst ? c.getUrl() : c.getStream_id());
            if (id.isEmpty() || id.equals("null"))
                id = clean(urlFirst ? c.getStream_id() : c.getUrl());
        } else if (tab != 2 && o instanceof MovieModel) {
            MovieModel m = (MovieModel) o;
            id = clean(urlFirst ? m.getUrl() : m.getStream_id());
            if (id.isEmpty() || id.equals("null"))
                id = clean(urlFirst ? m.getStream_id() : m.getUrl());
        } else if (tab == 2 && o instanceof SeriesModel) {
            SeriesModel s = (SeriesModel) o;
            id = clean(urlFirst ? s.getUrl() : s.getSeries_id());
            if (id.isEmpty() || id.equals("null"))
                id = clean(urlFirst ? s.getSeries_id() : s.getUrl());
        } else {
            // Other types are read by getter name through read, so any class with getUrl and
            // getStream_id or getSeries_id is keyed the same way.
            id = urlFirst
                    ? read(o, "getUrl")
                    : read(o, tab == 2 ? "getSeries_id" : "getStream_id");

            if (id.isEmpty() || id.equals("null")) {
                id = urlFirst
                        ? read(o, tab == 2 ? "getSeries_id" : "getStream_id")
                        : read(o, "getUrl");
            }
        }

        return id.equals("null") ? "" : id;
    }

    public static synchronized void record(int tab, Collection<?> items) {
        // Calls outside begin/end, with a tab outside 0..2 or with null items are ignored and
        // leave the counters unchanged.
        if (!active || tab < 0 || tab > 2 || items == null) return;

        // Without a baseline only the loaded count is kept and added stays -1.
        if (baseline == null) {
            loaded[tab] = items.size();
            added[tab] = -1;
            ready[tab] = true;
            return;
        }

        // Count distinct items not present in the baseline
        Set<String> newIds = new HashSet<>();

        for (Object o : items) {
            // Items with an empty key are never counted, and the set counts duplicates once; for
            // example keys a, a, b, c against baseline {c} give added 2 and loaded 4.
            String id = identity(o, tab, urlFirst);

            if (!id.isEmpty() && baseline != null && !baseline[tab].contains(id)) {
                newIds.add(id);
            }
        }

        loaded[tab] = items.size();
        added[tab] = baseline == null ? -1 : newIds.size();
        ready[tab] = true;
    }
}
