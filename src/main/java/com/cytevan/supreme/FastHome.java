package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shortcut from the playlist screen straight to home when the selected playlist's library is the
 * one already loaded and complete, so no login or server scan is needed.
 */
public final class FastHome {
    private static Object helper;

    private FastHome() {
    }

    /**
     * Drops the shared preference helper, so the next use reads the current preferences through a
     * fresh one.
     */
    public static synchronized void invalidate() {
        helper = null;
    }

    /** The app's PreferenceHelper, created once and shared until invalidate(). */
    public static synchronized Object helper(Context context) throws Exception {
        if (helper == null) {
            Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            helper = Class.forName("com.fenvozo.livestore.helper.PreferenceHelper")
                    .getConstructor(Context.class).newInstance(application);
        }
        return helper;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /**
     * True when the playlist at index is the selected one, its library slot is the active, bound
     * and ready one with the same credentials, the open library holds exactly the slot's totals
     * (at least one item), the stored login is this account's, and a pinned server, if any, is
     * the one in use.
     */
    public static boolean canOpen(Activity activity, JSONObject portal, int index, int[] counts) {
        try {
            if (portal == null || index < 0 || counts == null || counts.length < 3) return false;
            if (portal.optBoolean("_server_unavailable", false)) return false;
            SharedPreferences prefs = prefs(activity);
            if (prefs.getInt("playlist_position", -1) != index || prefs.getBoolean("is_m3u", false)) return false;
            if (!same(portal, selected(activity, index))) return false;
            String id = CatalogueStore.key(portal);
            if (!id.equals(CatalogueStore.state(activity).getString("active_id", ""))) return false;
            JSONObject slot = CatalogueStore.slots(activity).optJSONObject(id);
            if (slot == null || !slot.optBoolean("ready")
                    || !CatalogueStore.fingerprint(portal).equals(slot.optString("fingerprint"))
                    || !slot.optString("name").equals(CatalogueStore.name(activity))) return false;
            JSONArray totals = slot.optJSONArray("totals");
            if (totals == null || totals.length() < 3) return false;
            int[] recorded = {totals.optInt(0, -1), totals.optInt(1, -1), totals.optInt(2, -1)};
            if (!Arrays.equals(recorded, Arrays.copyOf(counts, 3)) || counts[0] + counts[1] + counts[2] <= 0) return false;
            Uri uri = Uri.parse(portal.optString("url"));
            String user = uri.getQueryParameter("username"), password = uri.getQueryParameter("password");
            if (user == null || password == null
                    || !user.equals(prefs.getString("user_name", ""))
                    || !password.equals(prefs.getString("password", ""))) return false;
            String server = prefs.getString("server_url", "");
            if (server.isEmpty()) return false;
            String pinned = FastDns.forced(activity, portal);
            return pinned.isEmpty()
                    || FastDns.base(FastDns.credentials(portal.optString("url"), pinned)).equals(server);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens home on the library that is already bound. Throws before anything changes when home
     * cannot be started.
     */
    public static void open(Activity activity, JSONObject portal, int index) throws Exception {
        Class<?> home = Class.forName("com.fenvozo.livestore.activities.HomeActivity");
        DnsRace.activateFamily(activity, portal.optString("url"));
        NavGate.allowHome();
        Intent intent = new Intent(activity, home);
        intent.putExtra("nav_home", true);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The same saved entry: equal id, server id and URL. A null entry matches nothing. */
    public static boolean same(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        return !first.optString("id").isEmpty()
                && first.optString("id").equals(second.optString("id"))
                && AccountStore.sid(first).equals(AccountStore.sid(second))
                && Objects.equals(first.optString("url"), second.optString("url"));
    }

    /** The saved playlist at index in APP_INFO_MODEL, or null when there is none. */
    public static JSONObject selected(Context context, int index) throws JSONException {
        JSONArray urls = new JSONObject(prefs(context).getString("APP_INFO_MODEL", "{}")).optJSONArray("urls");
        return urls == null ? null : urls.optJSONObject(index);
    }
}
