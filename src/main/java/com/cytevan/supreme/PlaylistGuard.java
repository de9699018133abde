package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Protects the saved library while a playlist import switches to a staged one.
 *
 * <p>The guard snapshots the per-library preferences when it is created. Once armed, the switch
 * is recorded in the "playlist_guard" preferences, so an import interrupted by a crash or a kill
 * can be rolled back on the next start. rollback() puts the preferences back; the library binding
 * itself is restored by the caller on the UI thread (pointer-only switches) or by refreshing the
 * open library.
 *
 * <p>The static tag/accept pair drops network callbacks that belong to a load attempt that was
 * cancelled or replaced: a callback remembers its activity's load generation when it is created
 * and is accepted only while that generation is still current.
 */
public final class PlaylistGuard {
    private static final String FILE = "playlist_guard";
    private static final String PENDING = "pending", TARGET = "target_name", PREVIOUS = "previous_name",
            POINTER = "pointer_only", PREFERENCES = "preferences";
    private static final String LEGACY = "MTV.realm";
    /**
     * The keys CatalogueStore keeps per library, plus the selected playlist position, which the
     * import also rewrites.
     */
    private static final String[] KEYS = {"user_name", "password", "server_url", "user_id", "login_models", "is_m3u",
            "is_demo", "is_changed", "last_playlist_date", "last_epg_date", "LastM3uDate", "live_category",
            "vod_category", "series_category", "startup_live_count", "startup_movie_count", "startup_series_count",
            "playlist_position"};
    private static final Object LOCK = new Object();
    private static final Map<Object, Tag> TAGS = new WeakHashMap<>();
    private static final Map<Class<?>, Field> GENERATIONS = new WeakHashMap<>();

    private final Context context;
    private final String token;
    /** Typed values of KEYS at creation; null when a persisted copy could not be read. */
    private final JSONObject snapshot;

    /** Set by the screen once the import is abandoned; a cancelled guard can no longer be armed. */
    public volatile boolean cancelled;
    /** True once the switch is persisted and must be rolled back rather than just discarded. */
    public volatile boolean armed;
    /** True when only the active-library pointer moves; the previous library file stays as it was. */
    public volatile boolean pointerOnly;
    /** Library bound before the switch. */
    public volatile String previousName;
    /** Staged library the import writes into ("" until prepareSwitch). */
    public volatile String targetName = "";

    private static final class Tag {
        final WeakReference<Activity> activity;
        final int generation;

        Tag(Activity activity, int generation) {
            this.activity = new WeakReference<>(activity);
            this.generation = generation;
        }
    }

    /**
     * Takes the preference snapshot before anything changes, so a failure here leaves everything
     * as it was.
     */
    public PlaylistGuard(Context context) throws JSONException {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.token = UUID.randomUUID().toString();
        this.snapshot = capture(prefs(this.context));
        this.previousName = CatalogueStore.name(context);
    }

    private PlaylistGuard(Context context, SharedPreferences stored) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.token = stored.getString(PENDING, "");
        JSONObject values = null;
        try {
            values = new JSONObject(stored.getString(PREFERENCES, ""));
        } catch (Exception unreadable) {
            Log.w("SupremePlaylist", "Saved preference snapshot unreadable; library binding only");
        }
        this.snapshot = values;
        this.previousName = stored.getString(PREVIOUS, LEGACY);
        this.targetName = stored.getString(TARGET, "");
        this.pointerOnly = stored.getBoolean(POINTER, false);
        this.armed = true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** True when a switch was armed and neither finished nor rolled back. */
    public static boolean interrupted(Context context) {
        return !state(context).getString(PENDING, "").isEmpty();
    }

    /** Rebuilds the persisted guard of an interrupted switch, or null when none is pending. */
    public static PlaylistGuard pending(Context context) {
        synchronized (LOCK) {
            SharedPreferences stored = state(context);
            if (stored.getString(PENDING, "").isEmpty()) return null;
            return new PlaylistGuard(context, stored);
        }
    }

    /**
     * Records the previous and target libraries. Runs on a worker thread before the switch is
     * armed. A switch to another library file only moves the active pointer.
     */
    public void prepareSwitch(String target) throws IOException {
        if (cancelled) throw new IOException("Import cancelled");
        if (target == null || target.isEmpty()) throw new IOException("No library to switch to");
        previousName = CatalogueStore.name(context);
        targetName = target;
        pointerOnly = !target.equals(previousName);
    }

    /** Persists the switch, so it can be rolled back even after the process dies. */
    public void arm() throws IOException {
        if (cancelled) throw new IOException("Import cancelled");
        if (targetName.isEmpty()) throw new IOException("Library switch not prepared");
        synchronized (LOCK) {
            boolean saved = state(context).edit()
                    .putString(PENDING, token)
                    .putString(TARGET, targetName)
                    .putString(PREVIOUS, previousName)
                    .putBoolean(POINTER, pointerOnly)
                    .putString(PREFERENCES, snapshot == null ? "" : snapshot.toString())
                    .commit();
            if (!saved) throw new IOException("Library guard could not be saved");
            armed = true;
        }
    }

    /**
     * Puts the previous library's preferences back and clears the persisted switch. A switch
     * already rolled back elsewhere (the persisted token changed) is left alone.
     */
    public void rollback() throws IOException {
        synchronized (LOCK) {
            boolean persisted = token.equals(state(context).getString(PENDING, ""));
            if (armed && !persisted) return;
            if (snapshot != null && !restore(prefs(context), snapshot)) {
                throw new IOException("Library settings could not be restored");
            }
            if (persisted && !clear()) throw new IOException("Library guard could not be cleared");
            armed = false;
        }
    }

    /** Puts the snapshot back without touching the persisted switch. Failures are only logged. */
    public void restorePreferences() {
        synchronized (LOCK) {
            try {
                if (snapshot != null && !restore(prefs(context), snapshot)) {
                    Log.w("SupremePlaylist", "Library settings could not be restored");
                }
            } catch (Exception e) {
                Log.w("SupremePlaylist", "Library settings could not be restored", e);
            }
        }
    }

    /** Forgets the switch: the import finished or never changed anything. */
    public void discard() {
        synchronized (LOCK) {
            if (token.equals(state(context).getString(PENDING, "")) && !clear()) {
                Log.w("SupremePlaylist", "Library guard could not be cleared");
            }
            armed = false;
        }
    }

    private boolean clear() {
        return state(context).edit().remove(PENDING).remove(TARGET).remove(PREVIOUS)
                .remove(POINTER).remove(PREFERENCES).commit();
    }

    private static JSONObject capture(SharedPreferences preferences) throws JSONException {
        Map<String, ?> all = preferences.getAll();
        JSONObject out = new JSONObject();
        for (String key : KEYS) {
            if (!all.containsKey(key)) continue;
            Object value = all.get(key);
            String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i"
                    : value instanceof Long ? "l" : value instanceof Float ? "f" : "s";
            out.put(key, new JSONObject().put("type", type).put("value", value instanceof Float
                    ? Double.valueOf((Float) value) : value == null ? "" : value));
        }
        return out;
    }

    /** Keys missing from the snapshot are removed, so nothing from the import carries over. */
    private static boolean restore(SharedPreferences preferences, JSONObject values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : KEYS) {
            editor.remove(key);
            JSONObject item = values.optJSONObject(key);
            if (item == null) continue;
            try {
                switch (item.optString("type")) {
                    case "b": editor.putBoolean(key, item.getBoolean("value")); break;
                    case "i": editor.putInt(key, item.getInt("value")); break;
                    case "l": editor.putLong(key, item.getLong("value")); break;
                    case "f": editor.putFloat(key, (float) item.getDouble("value")); break;
                    default: editor.putString(key, item.getString("value"));
                }
            } catch (JSONException skipped) {
                // A damaged entry stays removed rather than restoring a wrong type.
            }
        }
        return editor.commit();
    }

    // ---- load generations of network callbacks ----

    /**
     * The screen's private requestGeneration, bumped on every connect, cancel and server switch.
     * Activities without one have a single generation, 0.
     */
    private static int generation(Activity activity) {
        Field field;
        synchronized (GENERATIONS) {
            Class<?> type = activity.getClass();
            if (GENERATIONS.containsKey(type)) {
                field = GENERATIONS.get(type);
            } else {
                field = null;
                for (Class<?> c = type; c != null && field == null; c = c.getSuperclass()) {
                    try {
                        Field found = c.getDeclaredField("requestGeneration");
                        if (found.getType() == int.class) {
                            found.setAccessible(true);
                            field = found;
                        }
                    } catch (NoSuchFieldException ignored) {
                    }
                }
                GENERATIONS.put(type, field);
            }
        }
        if (field == null) return 0;
        try {
            return field.getInt(activity);
        } catch (IllegalAccessException e) {
            return 0;
        }
    }

    /** Remembers the activity and its current load generation for this callback. */
    public static void tag(Object callback, Activity activity) {
        if (callback == null || activity == null) return;
        Tag tag = new Tag(activity, generation(activity));
        synchronized (TAGS) {
            TAGS.put(callback, tag);
        }
    }

    /**
     * False when there is no activity, when the callback was tagged for another activity, or when
     * the activity has started, cancelled or replaced a load since the callback was tagged. An
     * untagged callback is accepted.
     */
    public static boolean accept(Object callback, Activity activity) {
        if (activity == null) return false;
        Tag tag;
        synchronized (TAGS) {
            tag = TAGS.get(callback);
        }
        if (tag == null) return true;
        return tag.activity.get() == activity && tag.generation == generation(activity);
    }
}
