/*
 * Keeps saved accounts in the JSON model stored under APP_INFO_MODEL in the PREF preferences, next
 * to a catalog of server templates under startup_server_catalog. ensure runs once, behind a flag:
 * it keeps only explicitly added entries as accounts and turns the full original list into the
 * catalog. panel later merges a panel response into both, rebuilding account URLs from matching
 * templates. save inserts or updates one account, and record stores content totals and an update
 * time. Accounts point at templates through server_id, falling back to their own id, and each
 * method that changes the model reads it fresh, edits it and commits it synchronously.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountStore {
    /**
     * Returns the private PREF preferences that hold the model, catalog, selected position and
     * migration flags.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /**
     * Migrates the stored url list into local accounts. An entry counts as added if it is flagged,
     * has an id starting with local-, has an override, has a recorded update time, or is the
     * selected index while totals is positive. Throws if the stored JSON doesn't parse.
     */
    public static void ensure(Context c, int[] totals) throws Exception {
        SharedPreferences p = prefs(c);
        // The flag is written in the same commit as the migrated model, so a finished migration is
        // not repeated.
        if (p.getBoolean("startup_accounts_separated", false)) return;
        JSONObject model = new JSONObject(p.getString("APP_INFO_MODEL", "{}"));
        JSONArray urls = model.optJSONArray("urls");
        if (urls == null) urls = new JSONArray();
        JSONArray local = new JSONArray();
        JSONObject overrides = new JSONObject(p.getString("startup_playlist_overrides", "{}"));
        int selected = p.getInt("playlist_position", -1);
        // totals is read at indices 0 to 2, so it needs at least three elements; for example
        // {-1,-1,-1} sums to -3 and counts as having no totals.
        boolean hasTotals = totals[0] + totals[1] + totals[2] > 0;
        long lastFetch = 0;
        // The last playlist fetch time comes from a helper class loaded by reflection; any
        // failure, including that class not being present, leaves lastFetch at 0.
        try {
            Class<?> helper = Class.forName("com.fenvozo.livestore.helper.PreferenceHelper");
            Object pref = helper.getConstructor(Context.class).newInstance(c);
            lastFetch = ((Number) LiveMenus.call(pref, "getSharedPreferenceLastPlaylistDate")).longValue();
            // Seconds are converted to milliseconds
            if (lastFetch > 0 && lastFetch < 100000000000L) lastFetch *= 1000;
        } catch (Exception ignored) {}
        // Dropping entries shifts indices, so the selected entry's new position is tracked. For
        // example, selection 3 with entries 0 and 2 dropped becomes 1; it stays -1 unless the
        // selected entry had totals.
        int selectedOut = -1;
        for (int i = 0; i < urls.length(); i++) {
            JSONObject source = urls.getJSONObject(i);
            // Update times are keyed by the hash of the entry's url string, so a different url
            // finds no stored time.
            long updated = p.getLong("playlist_updated_" + source.optString("url").hashCode(), 0);
            boolean explicit = source.optBoolean("_added") || source.optString("id").startsWith("local-")
                    || overrides.has(source.optString("id")) || updated > 0 || (i == selected && hasTotals);
            if (!explicit) continue;
            JSONObject copy = copy(source);
            copy.put("_added", true).put("server_id", serverId(source));
            if (updated > 0) copy.put("_updated_at", updated);
            if (i == selected && hasTotals) {
                copy.put("_content_totals", new JSONArray(totals));
                // A selected entry with no update time of its own borrows the helper's last fetch
                // time, which may itself be 0.
                if (updated <= 0) updated = lastFetch;
                copy.put("_updated_at", updated);
                selectedOut = local.length();
            }
            local.put(copy);
        }
        model.put("urls", local);
        // The unmodified model is kept as a backup and the whole original list, not just the kept
        // accounts, becomes the catalog through templates.
        p.edit().putString("startup_login_migration_backup", p.getString("APP_INFO_MODEL", "{}"))
                .putString("startup_server_catalog", templates(urls).toString())
                .putString("APP_INFO_MODEL", model.toString())
                .putInt("playlist_position", selectedOut)
                .putBoolean("startup_accounts_separated", true).commit();
    }

    /**
     * Merges a panel response: its urls list, or failing that its portals list, becomes the
     * catalog, each local account is matched to a template by server id, and the panel's other
     * top-level keys overwrite the model's. Writes nothing when the panel has neither list.
     */
    public static void panel(Context c, JSONObject panel) throws Exception {
        SharedPreferences p = prefs(c);
        JSONObject model = new JSONObject(p.getString("APP_INFO_MODEL", "{}"));
        JSONArray local = model.optJSONArray("urls");
        if (local == null) local = new JSONArray();
        JSONArray panelServers = panel.optJSONArray("urls");
        if (panelServers == null) panelServers = panel.optJSONArray("portals");
        if (panelServers == null) return;
        JSONArray catalog = templates(panelServers);
        Map<String, JSONObject> serversById = new HashMap<>();
        for (int i = 0; i < catalog.length(); i++) {
            serversById.put(catalog.getJSONObject(i).optString("id"), catalog.getJSONObject(i));
        }
        for (int i = 0; i < local.length(); i++) {
            JSONObject account = local.getJSONObject(i);
            JSONObject server = serversById.get(serverId(account));
            // Accounts whose template is missing, or for which FastDns.own gives no categories,
            // are flagged unavailable but kept in the list.
            if (server == null || FastDns.own(server).isEmpty()) {
                account.put("_server_unavailable", true);
                continue;
            }
            account.remove("_server_unavailable");
            Uri saved = Uri.parse(account.optString("url"));
            String user = saved.getQueryParameter("username");
            String pass = saved.getQueryParameter("password");
            // Only accounts whose saved url carries both username and password parameters are
            // rebuilt on the template url; the rest keep their old fields, with just the
            // unavailable flag cleared.
            if (user == null || pass == null) continue;
            account.put("url", PlaylistEditor.credentials(server.optString("url"), user, pass));
            account.put("category_sync", server.optString("category_sync"));
            account.put("_dns_names", server.optJSONObject("_dns_names"));
            // The template's name wins, and the account's own name is used only when the template
            // has none.
            account.put("name", server.optString("name", account.optString("name")));
            for (String key : new String[]{"icon", "logo"}) if (server.has(key)) account.put(key, server.get(key));
            account.put("server_id", server.optString("id")).put("_added", true);
        }
        // urls and portals are skipped so the panel's server list never replaces the account list
        // in the model.
        Iterator<String> keys = panel.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("urls") && !key.equals("portals")) model.put(key, panel.get(key));
        }
        model.put("urls", local);
        p.edit().putString("APP_INFO_MODEL", model.toString())
                .putString("startup_server_catalog", catalog.toString()).commit();
    }

    /**
     * Returns the catalog for selection. When at least one template has a service key and is not
     * legacy, legacy templates are hidden; otherwise all of them are returned. Any parse error
     * gives an empty array.
     */
    public static JSONArray services(Context c) {
        try {
            JSONArray sources = new JSONArray(prefs(c).getString("startup_server_catalog", "[]"));
            JSONArray target = new JSONArray();
            boolean hasStable = false;
            for (int i = 0; i < sources.length(); i++) {
                if (!PanelAssignments.serviceKey(sources.getJSONObject(i)).isEmpty()
                        && !PanelAssignments.legacy(sources.getJSONObject(i))) {
                    hasStable = true;
                }
            }
            for (int i = 0; i < sources.length(); i++) {
                if (!hasStable || !PanelAssignments.legacy(sources.getJSONObject(i)))
                    target.put(sources.getJSONObject(i));
            }
            return target;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Inserts or updates one account and its forced DNS. With original, the stored entry is
     * matched by account id; without it, by the same server id plus the same username and
     * password, so re-entering existing credentials updates that entry rather than adding a copy.
     * Throws IOException if the model commit fails.
     */
    public static JSONObject save(Context c, JSONObject original, JSONObject selected,
                                  String user, String pass, String dns) throws Exception {
        SharedPreferences p = prefs(c); JSONObject model = new JSONObject(p.getString("APP_INFO_MODEL", "{}"));
        JSONArray urls = model.optJSONArray("urls"); if (urls == null) urls = new JSONArray();
        int index = -1;
        for (int i = 0; i < urls.length(); i++) {
            JSONObject item = urls.getJSONObject(i); Uri uri = Uri.parse(item.optString("url"));
            boolean same = serverId(item).equals(selected.optString("id"))
                    && user.equals(uri.getQueryParameter("username"))
                    && pass.equals(uri.getQueryParameter("password"));
            if (original != null ? item.optString("id").equals(original.optString("id")) : same) {
                index = i;
                break;
            }
        }
        // A new account gets a random account- id and an empty url, so sameIdentity below comes
        // out false and its cached data is cleared.
        JSONObject account = index >= 0 ? copy(urls.getJSONObject(index))
                : new JSONObject().put("id", "account-" + UUID.randomUUID());
        Uri old = Uri.parse(account.optString("url"));
        // sameIdentity is computed before the fields are overwritten. If the server, username or
        // password changed, the catalogue cache and the gzip index named from CatalogueStore.key
        // of the updated account are removed, along with the stored totals and update time.
        boolean sameIdentity = serverId(account).equals(selected.optString("id"))
                && user.equals(old.getQueryParameter("username")) && pass.equals(old.getQueryParameter("password"));
        account.put("server_id", selected.optString("id"))
                .put("name", selected.optString("name", "Server"))
                .put("url", PlaylistEditor.credentials(selected.optString("url"), user, pass))
                .put("category_sync", selected.optString("category_sync"))
                .put("type", "xc")
                .put("_added", true).put("_dns_names", selected.optJSONObject("_dns_names"));
        for (String key : new String[]{"logo", "icon"}) if (selected.has(key))
            account.put(key, selected.get(key));
        if (!sameIdentity) {
            CatalogueStore.invalidate(c, account);
            new File(c.getFilesDir(), "playlist-index-"
                    + CatalogueStore.key(account) + ".gz").delete();
            account.remove("_content_totals");
            account.remove("_updated_at");
        }
        account.put("_user_managed", true);
        account.remove("_migration_assigned");
        account.remove("_migration_provider");
        account.remove("_migration_panel_id");
        if (index >= 0) urls.put(index, account); else urls.put(account);
        model.put("urls", urls);
        if (!p.edit().putString("APP_INFO_MODEL", model.toString()).commit())
            throw new IOException("Account save failed");
        // The forced DNS lives in its own preferences file under force_ plus the account id; a
        // null or empty dns removes any earlier value. It is written only after the model commit
        // succeeds.
        SharedPreferences.Editor dnsPrefs = c.getSharedPreferences("supreme_dns_force",
                Context.MODE_PRIVATE).edit();
        if (dns != null && !dns.isEmpty()) dnsPrefs.putString("force_" + account.optString("id"), dns);
        else dnsPrefs.remove("force_" + account.optString("id"));
        dnsPrefs.commit();
        return account;
    }

    /**
     * Migrated accounts store server_id as their source entry's id, which is also the id of that
     * entry's template in the catalog.
     */
    static String serverId(JSONObject account) {
        return account.optString("server_id", account.optString("id"));
    }

    /**
     * Service id of an account, used for template matching and catalogue fingerprints. Same value
     * as serverId.
     */
    static String sid(JSONObject account) {
        return serverId(account);
    }

    /**
     * Deep copy made by serialising and reparsing, so edits to the result do not reach value.
     */
    static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Turns source entries into templates: non-object entries are skipped, DNS names and own
     * categories come from FastDns, and per-account fields are removed. Categories are joined with
     * ||; for example A and B become "A||B".
     */
    static JSONArray templates(JSONArray sources) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            JSONObject item = copy(source);
            item.put("_dns_names", FastDns.names(source));
            item.put("url", FastDns.strip(source.optString("url")));
            StringBuilder categories = new StringBuilder();
            for (String category : FastDns.own(source)) {
                if (categories.length() > 0) categories.append("||");
                categories.append(category);
            }
            item.put("category_sync", categories.toString());
            item.remove("_content_totals");
            item.remove("_updated_at");
            item.remove("_added");
            out.put(item);
        }
        return out;
    }

    /**
     * Always returns three counts, each -1 where the account, its stored array or that element is
     * missing.
     */
    public static int[] totals(Context c, JSONObject account) {
        int[] result = {-1, -1, -1};
        JSONArray stored = null;
        if (account != null) stored = account.optJSONArray("_content_totals");
        if (stored != null) {
            for (int i = 0; i < 3; i++) result[i] = stored.optInt(i, -1);
        }
        return result;
    }

    /**
     * 0 means never updated, and when() shows its not-updated text in that case.
     */
    public static long updated(JSONObject account) {
        return account != null ? account.optLong("_updated_at", 0) : 0;
    }

    /**
     * Formats the update time as a medium date plus a time in the device's format, with Arabic or
     * English wording chosen by ThemeKit.arabic.
     */
    public static String when(Context c, JSONObject account) {
        long when = updated(account);
        if (when == 0) return ThemeKit.arabic(c) ? "لم يتم التحديث بعد" : "Not updated yet";
        return (ThemeKit.arabic(c) ? "آخر تحديث: " : "Updated: ")
                + DateFormat.getMediumDateFormat(c).format(new Date(when))
                + " · " + DateFormat.getTimeFormat(c).format(new Date(when));
    }

    /**
     * Updates the passed object and every stored entry with the same id. If the model has no urls
     * array, only the passed object changes, but the model is still rewritten. An updated value of
     * 0 or less keeps the previous time.
     */
    public static void record(Context c, JSONObject account, int[] totals, long updated) throws Exception {
        account.put("_content_totals", new JSONArray(totals));
        if (updated > 0) account.put("_updated_at", updated);
        JSONObject model = new JSONObject(prefs(c).getString("APP_INFO_MODEL", "{}"));
        JSONArray urls = model.optJSONArray("urls");
        if (urls != null) for (int i = 0; i < urls.length(); i++) {
            if (urls.getJSONObject(i).optString("id").equals(account.optString("id"))) {
                JSONObject item = urls.getJSONObject(i);
                item.put("_content_totals", new JSONArray(totals));
                if (updated > 0) item.put("_updated_at", updated);
            }
        }
        prefs(c).edit().putString("APP_INFO_MODEL", model.toString()).commit();
    }
}
