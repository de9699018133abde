/*
 * Keeps one Realm catalogue database per playlist account and switches the app between them. A
 * JSON slot table in its own SharedPreferences maps each playlist to a database file, and a JSON
 * metadata file per database holds that account's scoped preferences. All Realm and app-helper
 * calls go through reflection. To reuse a cached catalogue, cachedName verifies the slot and its
 * row counts, quiesce finishes the other screens, bind opens the database and makes it the
 * default, and restoreMetadata puts its preferences back. A fresh download takes a name from stage
 * and is registered by complete; every access to PROTECTED happens under the class lock.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogueStore {
    /**
     * PREFS holds this class's own state (slots, active name and id); PREF_NAME is the preferences
     * file whose SCOPED keys are saved and restored for each catalogue.
     */
    private static final String PREFS = "catalogue_cache", PREF_NAME = "PREF", FOLDER = "catalogue-cache";
    /**
     * Fallback database name, used whenever no valid active name is stored; validName also accepts
     * it.
     */
    private static final String LEGACY = "MTV.realm";
    private static final String ACTIVE = "active_name", ACTIVE_ID = "active_id", SLOTS = "slots";
    /**
     * Only these keys are copied by values and restoreMetadata, so any preference not listed here
     * is shared by all catalogues and survives a switch unchanged.
     */
    private static final String[] SCOPED = {"user_name", "password", "server_url", "user_id", "login_models", "is_m3u", "is_demo", "is_changed", "last_playlist_date", "last_epg_date", "LastM3uDate", "live_category", "vod_category", "series_category", "startup_live_count", "startup_movie_count", "startup_series_count"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a screen that never reaches detach still be garbage collected.
     */
    private static final WeakHashMap<Activity, Boolean> SCREENS = new WeakHashMap<>();
    /**
     * Names evict must not delete: staged downloads, catalogues being verified, and names held by
     * callers.
     */
    private static final Set<String> PROTECTED = new HashSet<>();
    /**
     * Set by name(Context), attach and adopt; until then name() returns LEGACY and clearOverride
     * only clears the override.
     */
    private static Context application;
    /**
     * When non-null this wins over the stored active name in name(); bind sets it, restoreBinding
     * and clearOverride clear it.
     */
    private static String overrideName;

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each entry holds name, fingerprint, ready, totals (live, movie, series counts) and a used
     * time. A corrupt stored string yields an empty table instead of an error, so every slot then
     * reads as missing.
     */
    static JSONObject slots(Context context) {
        try {
            return new JSONObject(state(context).getString(SLOTS, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A name-based UUID of the playlist id, so the same id always maps to the same slot key across
     * runs.
     */
    static String key(JSONObject playlist) {
        return UUID.nameUUIDFromBytes(playlist.optString("id").getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Returns the hex SHA-256 of the sid plus the url credentials, so a slot goes stale when the
     * username or password changes even though its key stays the same. For example, a url with
     * username=a&password=b hashes sid + "\na\nb". The output is always 64 lowercase hex
     * characters.
     */
    static String fingerprint(JSONObject playlist) {
        Uri uri = Uri.parse(playlist.optString("url"));
        String value = AccountStore.sid(playlist) + "\n" + uri.getQueryParameter("username") + "\n" + uri.getQueryParameter("password");
        // Without a username parameter the first form would contain the text "null", so the sid
        // and full url are hashed instead.
        if (uri.getQueryParameter("username") == null) value = AccountStore.sid(playlist) + "\n" + playlist.optString("url");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // b & 255 turns the signed byte into 0..255, so -1 prints as "ff" rather than a
            // negative value.
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception error) {
            // SHA-256 is a required Java algorithm; the checked exception is wrapped so callers
            // need not declare it.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Accepts LEGACY or the shape stage produces ("catalogue-", a 36-character UUID, ".realm"), so
     * only those names reach a Realm configuration or a file deletion. Null fails, because matches
     * runs only after the null check.
     */
    static boolean validName(String name) {
        return LEGACY.equals(name) || name != null && name.matches("catalogue-[0-9a-f-]{36}\\.realm");
    }

    public static synchronized String name(Context context) {
        application = context.getApplicationContext();
        return name();
    }

    public static synchronized String name() {
        // Override first, then the stored active name; an invalid value from either falls back to
        // LEGACY.
        String value = overrideName != null ? overrideName : application == null ? LEGACY : state(application).getString(ACTIVE, LEGACY);
        return validName(value) ? value : LEGACY;
    }

    /**
     * Sidecar JSON at files/catalogue-cache/<name>.json; AtomicFile keeps its backup beside it
     * with ".bak" appended.
     */
    static File metadata(Context context, String name) {
        return new File(new File(context.getFilesDir(), FOLDER), name + ".json");
    }

    /**
     * getMethod needs exact parameter classes, so primitives must be passed as long.class or
     * boolean.class. Exceptions thrown by the target arrive wrapped in InvocationTargetException.
     */
    private static Object exact(Object target, String method, Class<?>[] types, Object... values) throws Exception {
        return target.getClass().getMethod(method, types).invoke(target, values);
    }

    /**
     * Rejects bad names with an IOException before touching Realm, then builds a configuration
     * with schema version 1 that allows writes on the UI thread.
     */
    static Object configuration(String name) throws Exception {
        if (!validName(name)) throw new IOException("Invalid library name");
        Object builder = Class.forName("io.realm.RealmConfiguration$Builder").getConstructor().newInstance();
        exact(builder, "name", new Class[]{String.class}, name);
        exact(builder, "schemaVersion", new Class[]{long.class}, 1L);
        exact(builder, "allowWritesOnUiThread", new Class[]{boolean.class}, true);
        return exact(builder, "build", new Class[0]);
    }

    /**
     * Tracking the screen lets quiesce finish it later; the application context recorded here is
     * what name() reads.
     */
    public static void attach(Activity activity) {
        application = activity.getApplicationContext();
        SCREENS.put(activity, true);
    }

    /**
     * Stops tracking the screen and closes any Realm it still holds.
     */
    public static void detach(Activity activity) {
        SCREENS.remove(activity);
        closeScreen(activity);
    }

    /**
     * Closes the Realm kept in the activity's "realm" field if it is still open, then nulls the
     * field so it is not reused after a switch. Failures are only logged, so teardown continues.
     */
    static void closeScreen(Activity activity) {
        try {
            Object realm = LiveMenus.get(activity, "realm");
            if (realm != null && !Boolean.TRUE.equals(exact(realm, "isClosed", new Class[0]))) exact(realm, "close", new Class[0]);
            LiveMenus.set(activity, "realm", null);
        } catch (Throwable error) {
            Log.w("SupremeLibrary", "Activity library reader cleanup failed");
        }
    }

    /**
     * Closes the static RealmController singleton's Realm, clears the singleton and the static
     * episodeModelHashMap, so the next use rebuilds them against the new default configuration.
     * Throws if either field is absent.
     */
    static void resetController() throws Exception {
        Class<?> type = Class.forName("com.fenvozo.livestore.helper.RealmController");
        Field instance = type.getDeclaredField("instance");
        Object value = instance.get(null);
        if (value != null) {
            Object realm = LiveMenus.get(value, "realm");
            if (realm != null && !Boolean.TRUE.equals(exact(realm, "isClosed", new Class[0]))) exact(realm, "close", new Class[0]);
            instance.set(null, null);
        }
        Field episodes = type.getDeclaredField("episodeModelHashMap");
        episodes.setAccessible(true);
        episodes.set(null, null);
    }

    // Finishes every other tracked screen and waits (up to 2.5 s) until they are destroyed.
    static void quiesce(Activity owner, Runnable ready, Runnable unavailable) {
        // Snapshot taken so later polls check the same screens while detach removes entries from
        // SCREENS.
        ArrayList<Activity> old = new ArrayList<>(SCREENS.keySet());
        old.remove(owner);
        for (Activity activity : old) if (activity != null && !activity.isDestroyed()) activity.finish();
        // uptimeMillis is unaffected by wall-clock changes, so the 2.5 s limit cannot jump.
        long deadline = SystemClock.uptimeMillis() + 2500;
        MAIN.post(new Runnable() {
            @Override public void run() {
                // If the screen requesting the switch is itself going away, the switch is
                // abandoned rather than bound into it.
                if (owner.isFinishing() || owner.isDestroyed()) {
                    unavailable.run();
                    return;
                }
                // The first live screen found reposts this check 25 ms later. ready runs on the
                // first poll where none are alive; a screen destroyed after 100 ms gives about
                // five polls.
                for (Activity activity : old) if (activity != null && !activity.isDestroyed()) {
                    if (SystemClock.uptimeMillis() >= deadline) {
                        unavailable.run();
                        return;
                    }
                    MAIN.postDelayed(this, 25L);
                    return;
                }
                ready.run();
            }
        });
    }

    /**
     * Must run on the main thread. The new Realm is opened first, so a bad name or file fails
     * before anything is torn down. Then the controller and the screen's old Realm are dropped,
     * the new configuration becomes the default, and the open Realm is stored in the activity. If
     * a later step fails, the new Realm is closed and the error rethrown.
     */
    static void bind(Activity activity, String name) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Library switch must use UI thread");
        Object configuration = configuration(name);
        Object realm = Class.forName("io.realm.Realm").getMethod("getInstance", Class.forName("io.realm.RealmConfiguration")).invoke(null, configuration);
        try {
            resetController();
            closeScreen(activity);
            Class.forName("io.realm.Realm").getMethod("setDefaultConfiguration", Class.forName("io.realm.RealmConfiguration")).invoke(null, configuration);
            // name() now reports the bound catalogue even before its active name is committed.
            overrideName = name;
            LiveMenus.set(activity, "realm", realm);
        } catch (Exception error) {
            exact(realm, "close", new Class[0]);
            throw error;
        }
    }

    /**
     * Each value gets a type tag because JSON numbers lose the Integer, Long and Float
     * distinction; for example is_m3u=false becomes {"type":"b","value":false}. Anything else,
     * string sets included, is tagged "s".
     */
    static JSONObject values(Context context) throws Exception {
        Map<String, ?> all = prefs(context).getAll();
        JSONObject out = new JSONObject();
        for (String key : SCOPED) if (all.containsKey(key)) {
            Object value = all.get(key);
            out.put(key, new JSONObject()
                    .put("type", value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Long ? "l" : value instanceof Float ? "f" : "s")
                    .put("value", value));
        }
        return out;
    }

    /**
     * AtomicFile means a crash mid-write leaves the previous content or its backup readable;
     * failWrite discards the partial file before the error is rethrown.
     */
    static void writeMetadata(Context context, String name, JSONObject values) throws Exception {
        File file = metadata(context, name);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("Library metadata directory unavailable");
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(values.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (Exception error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * The file and its backup are checked against 8 MiB (8,388,608 bytes) before reading, because
     * the whole content is buffered in memory. AtomicFile.openRead prefers the backup when one
     * exists, which recovers an interrupted write.
     */
    static JSONObject readMetadata(Context context, String name) throws Exception {
        File file = metadata(context, name);
        if (Math.max(file.length(), new File(file.getPath() + ".bak").length()) > 8L * 1024 * 1024) throw new IOException("Library metadata too large");
        try (InputStream in = new AtomicFile(file).openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /**
     * Every SCOPED key is removed first. With rollback false this leaves a blank account. With
     * rollback true the saved "preferences" are written back, and keys missing from the file stay
     * removed. The commit is synchronous and throws on failure; category filters are then rebuilt.
     */
    static void restoreMetadata(Context context, String name, boolean rollback) throws Exception {
        JSONObject values = rollback ? readMetadata(context, name).getJSONObject("preferences") : new JSONObject();
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : SCOPED) {
            editor.remove(key);
            JSONObject item = values.optJSONObject(key);
            if (item == null) continue;
            switch (item.optString("type")) {
                case "b": editor.putBoolean(key, item.getBoolean("value")); break;
                case "i": editor.putInt(key, item.getInt("value")); break;
                case "l": editor.putLong(key, item.getLong("value")); break;
                // Floats come back from JSON as double and are narrowed again.
                case "f": editor.putFloat(key, (float) item.getDouble("value")); break;
                default: editor.putString(key, item.getString("value"));
            }
        }
        if (!editor.commit()) throw new IOException("Library settings unavailable");
        refreshFilters(context);
    }

    /**
     * Has Constants rebuild the live, VOD and series group lists from the helper's hidden-category
     * preferences, so restored category settings take effect. Any reflection error is ignored and
     * the caller carries on.
     */
    static void refreshFilters(Context context) {
        try {
            Object helper = FastHome.helper(context);
            Class<?> constants = Class.forName("com.fenvozo.livestore.apps.Constants");
            LiveMenus.call(constants, "getLiveGroupModels", LiveMenus.call(helper, "getSharedPreferenceInvisibleLiveCategories"), context);
            LiveMenus.call(constants, "getVodGroupModels", LiveMenus.call(helper, "getSharedPreferenceInvisibleVodCategories"), context);
            LiveMenus.call(constants, "getSeriesGroupModels", LiveMenus.call(helper, "getSharedPreferenceInvisibleSeriesCategories"), context);
        } catch (Exception ignored) {}
    }

    /**
     * Returns null unless the slot matches the current fingerprint, is marked ready, and names a
     * valid database file under files with metadata or its backup present. It only reads and never
     * changes the table.
     */
    static JSONObject slot(Context context, JSONObject playlist) {
        JSONObject slot = slots(context).optJSONObject(key(playlist));
        if (slot == null || !fingerprint(playlist).equals(slot.optString("fingerprint")) || !slot.optBoolean("ready")
                || !validName(slot.optString("name")) || !new File(context.getFilesDir(), slot.optString("name")).isFile()
                || (!metadata(context, slot.optString("name")).isFile() && !new File(metadata(context, slot.optString("name")).getPath() + ".bak").isFile())) return null;
        return slot;
    }

    /**
     * Before a cached catalogue is reused, slot() is checked, then the metadata fingerprint, then
     * the Realm is opened and its row counts compared with totals. The name is protected first so
     * evict cannot delete it mid-check. Any mismatch or error removes that protection, drops the
     * slot through invalidate and returns null. On success the name stays protected until the
     * caller releases it, and the checking Realm is always closed in finally.
     */
    static synchronized String cachedName(Context context, JSONObject playlist) {
        JSONObject slot = slot(context, playlist);
        if (slot == null) return null;
        String name = slot.optString("name");
        Object realm = null;
        PROTECTED.add(name);
        try {
            JSONObject meta = readMetadata(context, name);
            if (!fingerprint(playlist).equals(meta.optString("fingerprint"))) throw new IOException("Library metadata mismatch");
            realm = Class.forName("io.realm.Realm").getMethod("getInstance", Class.forName("io.realm.RealmConfiguration")).invoke(null, configuration(name));
            String[] models = {"EPGChannel", "MovieModel", "SeriesModel"};
            JSONArray totals = slot.getJSONArray("totals");
            // Totals [120, 800, 45] require exactly 120 EPGChannel, 800 MovieModel and 45
            // SeriesModel rows; any difference is treated as a partly written cache.
            for (int i = 0; i < 3; i++) if (((Number) exact(exact(realm, "where", new Class[]{Class.class}, Class.forName("com.fenvozo.livestore.models." + models[i])), "count", new Class[0])).intValue() != totals.getInt(i)) throw new IOException("Incomplete cached library");
            return name;
        } catch (Exception ignored) {
            PROTECTED.remove(name);
            invalidate(context, playlist);
            return null;
        } finally {
            if (realm != null) try { exact(realm, "close", new Class[0]); } catch (Exception ignored) {}
        }
    }

    /**
     * The new name is protected at once, so eviction skips it until complete or abandon releases
     * it.
     */
    static String stage(Context context) {
        String name = "catalogue-" + UUID.randomUUID() + ".realm";
        synchronized (CatalogueStore.class) {
            PROTECTED.add(name);
        }
        return name;
    }

    /**
     * hold and release bracket a caller's use of a name; release of an unprotected name does
     * nothing.
     */
    static void hold(String name) {
        synchronized (CatalogueStore.class) {
            PROTECTED.add(name);
        }
    }
    static void release(String name) { synchronized (CatalogueStore.class) { PROTECTED.remove(name); } }

    /**
     * Saves the current SCOPED preferences only when the active slot is ready and still names the
     * database in use, so preferences never land in another catalogue's file.
     */
    static void saveCurrent(Context context) throws Exception {
        String id = state(context).getString(ACTIVE_ID, "");
        if (id.isEmpty()) return;
        JSONObject slot = slots(context).optJSONObject(id);
        if (slot == null || !slot.optBoolean("ready") || !slot.optString("name").equals(name(context))) return;
        // The slot's fingerprint is copied in so cachedName's metadata check keeps passing.
        writeMetadata(context, name(context), new JSONObject().put("preferences", values(context)).put("fingerprint", slot.optString("fingerprint")));
    }

    /**
     * Adopts an already loaded catalogue as a slot when no active id exists and no guard
     * interruption is pending. The stored position must point at a playlist with a positive update
     * value, and at least one of the three visible counts must be positive. Stored credentials
     * must equal the playlist url's before complete registers it.
     */
    static void adopt(Activity activity, JSONArray playlists, int[] visible) throws Exception {
        application = activity.getApplicationContext();
        if (!state(activity).getString(ACTIVE_ID, "").isEmpty() || PlaylistGuard.interrupted(activity)) return;
        int position = prefs(activity).getInt("playlist_position", -1);
        // optJSONObject returns null for an out-of-range index, which covers the -1 default.
        JSONObject playlist = playlists == null ? null : playlists.optJSONObject(position);
        if (playlist == null || AccountStore.updated(playlist) <= 0 || visible[0] + visible[1] + visible[2] <= 0) return;
        Uri uri = Uri.parse(playlist.optString("url"));
        if (!Objects.equals(uri.getQueryParameter("username"), prefs(activity).getString("user_name", ""))
                || !Objects.equals(uri.getQueryParameter("password"), prefs(activity).getString("password", ""))) return;
        complete(activity, playlist, visible);
    }

    /**
     * Writes the winning server's credentials, base url and login model (hit.account parsed by
     * Gson into LoginModel) into the app helper. It also records the playlist position with is_m3u
     * false, activates the DNS family for hit.url and rebuilds the filters.
     */
    static void authenticate(Context context, JSONObject playlist, FastDns.Hit hit, int position) throws Exception {
        Object helper = FastHome.helper(context);
        Uri uri = Uri.parse(playlist.optString("url"));
        LiveMenus.call(helper, "setSharedPreferenceUsername", uri.getQueryParameter("username"));
        LiveMenus.call(helper, "setSharedPreferencePassword", uri.getQueryParameter("password"));
        LiveMenus.call(helper, "setSharedPreferenceServerUrl", FastDns.base(hit.url));
        Object gson = Class.forName("com.google.gson.Gson").getConstructor().newInstance();
        LiveMenus.call(helper, "setSharedPreferenceLoginModel", gson.getClass().getMethod("fromJson", String.class, Class.class)
                .invoke(gson, hit.account.toString(), Class.forName("com.fenvozo.livestore.models.LoginModel")));
        // commit writes synchronously, so the position is stored before activation runs.
        prefs(context).edit().putInt("playlist_position", position).putBoolean("is_m3u", false).commit();
        Class.forName("com.cytevan.supreme.DnsRace").getMethod("activateFamily", Context.class, String.class).invoke(null, context, hit.url);
        refreshFilters(context);
    }

    /**
     * Metadata is written before the slot, so a ready slot never points to missing metadata.
     * Slots, active name and active id are then set in one commit; visible {120, 800, 45} becomes
     * totals [120, 800, 45]. The staging protection is released only after that commit succeeds.
     */
    static void complete(Context context, JSONObject playlist, int[] visible) throws Exception {
        String name = name(context), id = key(playlist);
        JSONObject slots = slots(context);
        writeMetadata(context, name, new JSONObject().put("preferences", values(context)).put("fingerprint", fingerprint(playlist)));
        slots.put(id, new JSONObject().put("name", name).put("fingerprint", fingerprint(playlist)).put("ready", true)
                .put("totals", new JSONArray(visible)).put("used", System.currentTimeMillis()));
        if (!state(context).edit().putString(SLOTS, slots.toString()).putString(ACTIVE, name).putString(ACTIVE_ID, id).commit())
            throw new IOException("Library activation failed");
        release(name);
    }

    /**
     * Same as bind, but the override is then cleared so name() follows the stored active name
     * again.
     */
    static void restoreBinding(Activity activity, String name) throws Exception {
        bind(activity, name);
        overrideName = null;
        refreshFilters(activity);
    }

    /**
     * Points Realm's default configuration back at the stored active database and resets the
     * controller so it reopens there; failures are only logged.
     */
    static synchronized void clearOverride() {
        overrideName = null;
        if (application != null) try {
            resetController();
            Object configuration = configuration(state(application).getString(ACTIVE, LEGACY));
            Class.forName("io.realm.Realm").getMethod("setDefaultConfiguration", Class.forName("io.realm.RealmConfiguration")).invoke(null, configuration);
        } catch (Exception ignored) {
            Log.w("SupremeLibrary", "Inactive library reader could not be reset");
        }
    }
    /**
     * Duplicate names from several slots collapse into one entry.
     */
    public static Set<String> readyNames(Context context) {
        HashSet<String> names = new HashSet<>();
        JSONObject slots = slots(context);
        for (Iterator<String> keys = slots.keys(); keys.hasNext(); ) {
            JSONObject slot = slots.optJSONObject(keys.next());
            if (slot != null && slot.optBoolean("ready") && validName(slot.optString("name"))) names.add(slot.optString("name"));
        }
        return names;
    }

    /**
     * Union of PROTECTED, the current name and the stored active name. While playlist_guard has a
     * pending switch, its previous and target names are added too, so neither side of that switch
     * can be evicted.
     */
    public static synchronized Set<String> protectedNames(Context context) {
        HashSet<String> names = new HashSet<>(PROTECTED);
        names.add(name(context));
        names.add(state(context).getString(ACTIVE, LEGACY));
        SharedPreferences guard = context.getSharedPreferences("playlist_guard", Context.MODE_PRIVATE);
        if (!guard.getString("pending", "").isEmpty()) {
            names.add(guard.getString("previous_name", LEGACY));
            names.add(guard.getString("target_name", ""));
        }
        return names;
    }

    /**
     * Deletes only a valid, unprotected catalogue with no open Realm instances in the process. It
     * then removes the metadata, its backup and every slot naming it. Returns true only if the
     * slot-table commit succeeds; any failure returns false.
     */
    public static synchronized boolean evict(Context context, String name) {
        if (!validName(name) || protectedNames(context).contains(name)) return false;
        Object configuration;
        try {
            configuration = configuration(name);
        } catch (Exception error) {
            return false;
        }
        try {
            Class<?> realm = Class.forName("io.realm.Realm");
            Class<?> configurationType = Class.forName("io.realm.RealmConfiguration");
            if (((Number) realm.getMethod("getGlobalInstanceCount", configurationType).invoke(null, configuration)).intValue() != 0) return false;
            Object deleted = realm.getMethod("deleteRealm", configurationType).invoke(null, configuration);
            // A false result from deleteRealm is accepted when the database file is already gone.
            if (Boolean.FALSE.equals(deleted) && new File(context.getFilesDir(), name).exists()) return false;
            metadata(context, name).delete();
            new File(metadata(context, name).getPath() + ".bak").delete();
            JSONObject slots = slots(context);
            ArrayList<String> remove = new ArrayList<>();
            // Keys are collected first and removed afterwards, so the key iterator is not
            // invalidated mid-loop.
            for (Iterator<String> keys = slots.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (name.equals(slots.getJSONObject(key).optString("name"))) remove.add(key);
            }
            for (String key : remove) slots.remove(key);
            return state(context).edit().putString(SLOTS, slots.toString()).commit();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Drops the staging protection and deletes the database unless a ready slot already refers to
     * it.
     */
    static void abandon(Context context, String name) {
        release(name);
        if (!readyNames(context).contains(name)) evict(context, name);
    }

    /**
     * Only the slot entry is removed; the database file stays until evict deletes it. Errors are
     * ignored.
     */
    static void invalidate(Context context, JSONObject playlist) {
        try {
            JSONObject slots = slots(context);
            slots.remove(key(playlist));
            state(context).edit().putString(SLOTS, slots.toString()).commit();
        } catch (Exception ignored) {}
    }
}
