package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel-driven app configuration. The panel payload's top-level keys are merged into PREF
 * APP_INFO_MODEL (AccountStore.panel); this class reads its object "app_config":
 * <pre>
 * {"revision": "7",
 *  "home": {"hidden": ["sports", "world"], "vpn": true},
 *  "addons_mode": "merge" | "replace",
 *  "addons": [{"url": ".../manifest.json", "name": "…", "enabled": true, "priority": 10,
 *              "types": ["movie", "series"], "anime": true}],
 *  "catalog_kinds": ["movie", "series", "anime"],
 *  "sources": {"background": 2, "limit": 8, "more": true}}
 * </pre>
 * Every key is optional; a missing or unreadable config gives the defaults documented on each
 * member.
 */
public final class AppConfig {
    /** Home tile names in the order HomeLayouts builds its nine tiles. */
    static final String[] TILES = {"live", "movies", "series", "world", "settings", "playlist", "reload", "sports", "exit"};
    static final String[] KINDS = {"movie", "series", "anime"};

    private static String cachedRaw;
    private static JSONObject cached = new JSONObject();

    private AppConfig() {
    }

    /**
     * The parsed "app_config" object, re-parsed only when the stored model text changes (the
     * source lists call this for every probe).
     */
    static synchronized JSONObject config(Context context) {
        String raw = context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("APP_INFO_MODEL", "{}");
        if (raw != null && (raw == cachedRaw || raw.equals(cachedRaw))) return cached;
        JSONObject parsed = null;
        try {
            parsed = new JSONObject(raw == null ? "{}" : raw).optJSONObject("app_config");
        } catch (Exception ignored) {
        }
        cachedRaw = raw;
        cached = parsed == null ? new JSONObject() : parsed;
        return cached;
    }

    /**
     * Config revision for the home signature: the panel's "revision", else a hash of the whole
     * config, so any config change rebuilds the home.
     */
    public static String revision(Activity activity) {
        JSONObject config = config(activity);
        String revision = config.optString("revision");
        return revision.isEmpty() ? Integer.toHexString(config.toString().hashCode()) : revision;
    }

    /**
     * Applies the panel's home settings: tiles named in home.hidden (see {@link #TILES}) become
     * GONE, home.vpn=false hides the VPN button. D-pad links that pointed at a hidden tile move on
     * along that tile's own link in the same direction.
     */
    public static void home(Activity activity, View[] tiles, Button vpn, FrameLayout root, int theme) {
        JSONObject home = config(activity).optJSONObject("home");
        if (home == null) return;
        HashSet<String> hidden = new HashSet<>();
        JSONArray names = home.optJSONArray("hidden");
        for (int i = 0; names != null && i < names.length(); i++) hidden.add(names.optString(i).toLowerCase(Locale.ROOT));
        for (int i = 0; i < tiles.length && i < TILES.length; i++) {
            if (tiles[i] != null && hidden.contains(TILES[i])) tiles[i].setVisibility(View.GONE);
        }
        if (vpn != null && !home.optBoolean("vpn", true)) vpn.setVisibility(View.GONE);
        for (View tile : tiles) {
            if (tile == null || tile.getVisibility() != View.VISIBLE) continue;
            tile.setNextFocusUpId(skip(root, tile.getNextFocusUpId(), 0));
            tile.setNextFocusDownId(skip(root, tile.getNextFocusDownId(), 1));
            tile.setNextFocusLeftId(skip(root, tile.getNextFocusLeftId(), 2));
            tile.setNextFocusRightId(skip(root, tile.getNextFocusRightId(), 3));
        }
    }

    /** Follows links (0 up, 1 down, 2 left, 3 right) past hidden views; View.NO_ID when none is visible. */
    static int skip(View root, int id, int direction) {
        HashSet<Integer> seen = new HashSet<>();
        while (id != View.NO_ID && seen.add(id)) {
            View next = root.findViewById(id);
            if (next == null || next.getVisibility() == View.VISIBLE) return id;
            id = direction == 0 ? next.getNextFocusUpId() : direction == 1 ? next.getNextFocusDownId()
                    : direction == 2 ? next.getNextFocusLeftId() : next.getNextFocusRightId();
        }
        return View.NO_ID;
    }

    /** The first tile that is VISIBLE, or null. */
    public static View firstVisible(View[] tiles) {
        for (View tile : tiles) if (tile != null && tile.getVisibility() == View.VISIBLE) return tile;
        return null;
    }

    /**
     * The add-on list to load. "replace" mode gives the panel's add-ons only; otherwise (merge) the
     * saved list keeps its order and the panel's add-ons not yet saved are appended. Entries are
     * {url, enabled, name?}; panel entries are enabled unless they say otherwise.
     */
    public static JSONArray addons(Context context, JSONArray saved) {
        JSONObject config = config(context);
        JSONArray panel = config.optJSONArray("addons");
        if (panel == null) return saved;
        boolean replace = "replace".equalsIgnoreCase(config.optString("addons_mode"));
        JSONArray out = new JSONArray();
        HashSet<String> urls = new HashSet<>();
        if (!replace && saved != null) {
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.optJSONObject(i);
                if (entry == null) continue;
                urls.add(entry.optString("url"));
                out.put(entry);
            }
        }
        for (int i = 0; i < panel.length(); i++) {
            JSONObject entry = panel.optJSONObject(i);
            if (entry == null || entry.optString("url").isEmpty() || !urls.add(entry.optString("url"))) continue;
            try {
                JSONObject item = new JSONObject().put("url", entry.optString("url"))
                        .put("enabled", entry.optBoolean("enabled", true));
                if (entry.has("name")) item.put("name", entry.optString("name"));
                out.put(item);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** The panel entry for this add-on URL, or null. */
    static JSONObject entry(Context context, String url) {
        JSONArray panel = config(context).optJSONArray("addons");
        for (int i = 0; panel != null && i < panel.length(); i++) {
            JSONObject entry = panel.optJSONObject(i);
            if (entry != null && entry.optString("url").equals(url)) return entry;
        }
        return null;
    }

    /**
     * Applies the panel entry of the add-on's URL: priority (sort key, lower first; default 100),
     * display name, and the content restrictions that {@link #allows} reads, stored in the manifest
     * as "_panelTypes" and "_panelAnime". Placeholders with an error are decorated the same way.
     */
    static StremioActivity.Addon decorate(Context context, StremioActivity.Addon addon) {
        JSONObject entry = entry(context, addon.url);
        if (entry == null) return addon;
        addon.panelPriority = entry.optInt("priority", 100);
        if (!entry.optString("name").isEmpty()) addon.name = entry.optString("name");
        try {
            if (entry.optJSONArray("types") != null) addon.manifest.put("_panelTypes", entry.optJSONArray("types"));
            if (entry.has("anime")) addon.manifest.put("_panelAnime", entry.optBoolean("anime", true));
        } catch (Exception ignored) {
        }
        return addon;
    }

    /**
     * Whether the panel lets this add-on serve the content type ("movie", "series", "anime");
     * anime lookups also need "_panelAnime" not false. Undecorated add-ons are allowed everything.
     */
    static boolean allows(StremioActivity.Addon addon, String type, boolean anime) {
        if (addon == null || addon.manifest == null) return false;
        if (anime && !addon.manifest.optBoolean("_panelAnime", true)) return false;
        JSONArray types = addon.manifest.optJSONArray("_panelTypes");
        if (types == null) return true;
        for (int i = 0; i < types.length(); i++) {
            String allowed = types.optString(i);
            if (allowed.equalsIgnoreCase(type) || (anime && allowed.equalsIgnoreCase("anime"))) return true;
        }
        return false;
    }

    /** Shelves of the "All" tab: the panel's catalog_kinds among movie/series/anime, default all three. */
    static String[] catalogKinds(StremioActivity activity) {
        JSONArray kinds = config(activity).optJSONArray("catalog_kinds");
        if (kinds == null) return KINDS.clone();
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < kinds.length(); i++) {
            String kind = kinds.optString(i).toLowerCase(Locale.ROOT);
            for (String known : KINDS) if (known.equals(kind) && !out.contains(kind)) out.add(kind);
        }
        return out.isEmpty() ? KINDS.clone() : out.toArray(new String[0]);
    }

    /** Verified sources to collect per quality before background probing stops (sources.background, default 2, at least 1). */
    static int backgroundTargets(Context context) {
        JSONObject sources = config(context).optJSONObject("sources");
        return Math.max(1, sources == null ? 2 : sources.optInt("background", 2));
    }

    /** Hard cap on verified sources per quality (sources.limit, default 8, never below backgroundTargets). */
    static int sourceLimit(Context context) {
        JSONObject sources = config(context).optJSONObject("sources");
        return Math.max(backgroundTargets(context), sources == null ? 8 : sources.optInt("limit", 8));
    }

    /** Whether "more sources" may raise a quality's target to sourceLimit (sources.more, default true). */
    static boolean moreSources(Context context) {
        JSONObject sources = config(context).optJSONObject("sources");
        return sources == null || sources.optBoolean("more", true);
    }
}
