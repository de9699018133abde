/*
 * Builds the DNS choice list for a playlist edit form and records which DNS each playlist is
 * forced to use. App info results are held in memory by cachePortals and written by
 * cacheFromAppInfo to the supreme_dns_force preferences as per-id and per-name seed strings plus
 * one newline-joined fallback list. bind looks up a playlist's seeds, fills the sp_dns spinner
 * with labels and keeps the parallel URL list in lastUrls. applyFromSpinner, selectedUrl and
 * resolveUrlForEdit map a spinner position back to a URL through that list, so they must run after
 * bind on the same form. Forced choices live under force_<id> keys, and applyForces rewrites
 * playlist urls from them.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * DNS picker for the playlist form: a spinner filled from the panel's DNS seeds,
 * plus per-playlist forced DNS stored in prefs.
 */
public class DnsPicker {

    /**
     * URLs parallel to the spinner labels from the latest bind, with index 0 the empty Automatic
     * entry; being static, a second bind replaces what reads from an earlier form would see.
     */
    private static ArrayList<String> lastUrls = new ArrayList<>();

    // portals from the last app info seen
    public static ArrayList<com.fenvozo.livestore.models.AppInfoModel.UrlModel> cachedPortals = new ArrayList<>();
    /**
     * Returns the live list rather than a copy, so a caller that modifies it changes the cache
     * itself.
     */
    public static ArrayList<com.fenvozo.livestore.models.AppInfoModel.UrlModel> cachedPortals() { return cachedPortals; }
    /**
     * Replaces the portal cache with the non-null entries of the result list; a null result, or
     * one holding only nulls, keeps the previous cache, and any exception is swallowed.
     */
    public static void cachePortals(com.fenvozo.livestore.models.AppInfoModel appInfo) {
        if (appInfo == null) return;
        try {
            List<com.fenvozo.livestore.models.AppInfoModel.UrlModel> r = appInfo.getResult();
            if (r != null) {
                ArrayList<com.fenvozo.livestore.models.AppInfoModel.UrlModel> tmp = new ArrayList<>();
                for (int i=0;i<r.size();i++) {
                    com.fenvozo.livestore.models.AppInfoModel.UrlModel u = r.get(i);
                    if (u != null) tmp.add(u);
                }
                // The cache is only swapped when at least one portal survived, so an empty
                // response never wipes an earlier non-empty cache.
                if (tmp.size() > 0) cachedPortals = tmp;
            }
        } catch (Throwable t) {}
    }

    // newline-separated "name@@url" seeds, mirrored in prefs as panel_dns_seeds
    private static String cachedSeeds = "";
    // -999 = no position noted. pendingEditPos is consumed by one read,
    // lastEditPos stays readable afterwards.
    private static int pendingEditPos = -999;
    private static int lastEditPos    = -999;
    public static void notePlaylistPos(int pos) {
        pendingEditPos = pos; lastEditPos = pos;
    }
    /**
     * Hands out a noted position once and then resets the slot, e.g. notePlaylistPos(3) followed
     * by two calls with fallback 0 returns 3 and then 0; a noted value of -999 reads as nothing
     * noted.
     */
    public static int resolveEditPos(int fallback) {
        if (pendingEditPos != -999) { int p = pendingEditPos; pendingEditPos = -999; return p; }
        return fallback;
    }
    public static int peekEditPos() { return lastEditPos; }

    // The playlist being edited.
    private static com.fenvozo.livestore.models.AppInfoModel.UrlModel lastEditModel = null;
    /**
     * Same as notePlaylistPos but also keeps the model, which bind prefers over its own argument
     * when filling service rows until another call replaces it.
     */
    public static void notePlaylist(int pos, com.fenvozo.livestore.models.AppInfoModel.UrlModel model) {
        pendingEditPos = pos; lastEditPos = pos; lastEditModel = model;
    }
    public static com.fenvozo.livestore.models.AppInfoModel.UrlModel peekEditModel() { return lastEditModel; }

    /**
     * Caches the portals, then runs loadSeedsFor over every UrlModel result, which writes found
     * seeds back into each model's category sync and may replace its id from the name mapping.
     */
    public static void refreshAllSeeds(Context ctx, com.fenvozo.livestore.models.AppInfoModel appInfo) {
        if (ctx == null || appInfo == null) return;
        cachePortals(appInfo);
        try {
            List<com.fenvozo.livestore.models.AppInfoModel.UrlModel> r = appInfo.getResult();
            if (r == null) return;
            for (int i = 0; i < r.size(); i++) {
                Object o = r.get(i);
                if (o instanceof com.fenvozo.livestore.models.AppInfoModel.UrlModel)
                    loadSeedsFor(ctx, (com.fenvozo.livestore.models.AppInfoModel.UrlModel) o);
            }
        } catch (Throwable t) { }
    }

    public static void cacheFromAppInfo(Context ctx, com.fenvozo.livestore.models.AppInfoModel appInfo) {
        if (ctx == null || appInfo == null) return;
        cachePortals(appInfo);
        try {
            List<com.fenvozo.livestore.models.AppInfoModel.UrlModel> res = appInfo.getResult();
            if (res == null || res.isEmpty()) return;
            android.content.SharedPreferences.Editor ed = prefs(ctx).edit();
            StringBuilder fallback = new StringBuilder(); // multi-line "name@@url" fallback list
            for (int i = 0; i < res.size(); i++) {
                com.fenvozo.livestore.models.AppInfoModel.UrlModel portal = res.get(i);
                if (portal == null) continue;
                String catSync = portal.getCategorySync();
                android.util.Log.e("SUPREME_DNS", "cache portal id=" + portal.getId() + " name=" + portal.getName() + " sync=" + catSync);
                if (catSync == null || catSync.trim().isEmpty()) {
                    String url = portal.getUrl();
                    if (url == null || url.trim().isEmpty()) continue;
                    String nm = portal.getName();
                    if (nm == null || nm.trim().isEmpty()) nm = DnsRace.hostOf(url.trim());
                    else nm = nm.trim();
                    // A newline goes only between entries, so the joined text never starts with a
                    // blank line.
                    if (fallback.length() != 0) fallback.append('\n');
                    fallback.append(nm).append("@@").append(url.trim());
                    continue;
                }
                String seeds = catSync.trim();
                String pid = portal.getId();
                // Id-keyed entries need a non-empty id, and the name-keyed ones also need a
                // non-blank name, so a portal with an id but no name is reachable only by id.
                if (pid != null && !pid.isEmpty()) {
                    ed.putString("seeds_" + pid, seeds);
                    String pname = portal.getName();
                    if (pname != null && !pname.trim().isEmpty()) {
                        ed.putString("name_" + pid, pname.trim());
                        String nk = nameKey(pname.trim());
                        if (nk != null && !nk.isEmpty()) {
                            ed.putString("seeds_by_name_" + nk, seeds);
                            ed.putString("panel_id_by_name_" + nk, pid);
                        }
                    }
                }
                String[] parts = seeds.split("\\|\\|");
                for (int k = 0; k < parts.length; k++) {
                    String p = parts[k]; if (p == null) continue;
                    p = p.trim(); if (p.isEmpty()) continue;
                    if (fallback.length() != 0) fallback.append('\n');
                    fallback.append(p);
                }
            }
            String fb = fallback.toString();
            // An empty list leaves both the saved panel_dns_seeds value and the in-memory copy
            // untouched.
            if (!fb.isEmpty()) {
                ed.putString("panel_dns_seeds", fb); // read back by appendFromCache
                cachedSeeds = fb;
            }
            // commit writes to storage before returning, unlike the apply used by setForced.
            ed.commit(); // synchronous write
            android.util.Log.e("SUPREME_DNS", "cached panel DNS seeds bytes=" + fb.length());
        } catch (Throwable t) { }
    }

    /**
     * Finds a playlist's seed string in three steps and stops at the first non-empty one: the id
     * key, then the name key, then the model's own category sync. The value found is trimmed and
     * written back into the model, and the name step also overwrites the model's id with the
     * stored panel id. A null context or model gives an empty string.
     */
    public static String loadSeedsFor(Context ctx, com.fenvozo.livestore.models.AppInfoModel.UrlModel u) {
        String seeds = "";
        if (ctx == null || u == null) return seeds;
        try {
            android.content.SharedPreferences sp = prefs(ctx);
            String pid = u.getId();

            // 1) seeds saved under the playlist id
            if (pid != null && !pid.isEmpty()) {
                seeds = sp.getString("seeds_" + pid, "");
                if (seeds != null) seeds = seeds.trim();
                if (seeds != null && !seeds.isEmpty()) {
                    u.setCategorySync(seeds);
                    return seeds;
                }
            }

            // 2) seeds saved under the playlist name; also restores the panel id
            String nk = nameKey(u.getName());
            if (nk != null && !nk.isEmpty()) {
                seeds = sp.getString("seeds_by_name_" + nk, "");
                if (seeds != null) seeds = seeds.trim();
                if (seeds != null && !seeds.isEmpty()) {
                    String mappedId = sp.getString("panel_id_by_name_" + nk, "");
                    // Rewriting the id makes later id-based lookups such as getForced and keyOf
                    // use the panel's id.
                    if (mappedId != null && !mappedId.isEmpty()) u.setId(mappedId);
                    u.setCategorySync(seeds);
                    return seeds;
                }
            }

            // 3) the playlist's own category sync
            seeds = u.getCategorySync();
            if (seeds == null) return "";
            seeds = seeds.trim();
            if (!seeds.isEmpty()) u.setCategorySync(seeds);
            return seeds;
        } catch (Throwable t) { }
        return seeds;
    }

    /**
     * Lower-cases the trimmed name and turns each space into an underscore, e.g. " My List "
     * becomes my_list; a null or blank name gives an empty key. toLowerCase follows the default
     * locale.
     */
    public static String nameKey(String name) {
        String key = "";
        if (name != null) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) key = trimmed.toLowerCase().replace(" ", "_");
        }
        return key;
    }

    public static String keyOf(String playlistId) {
        // Null or empty ids all share the key force_0, so such playlists read and write one common
        // forced DNS.
        return (playlistId != null && !playlistId.isEmpty()) ? ("force_" + playlistId) : "force_0";
    }

    // ---- app-panel seeds ("name@@url" entries in category sync) ----
    private static void appendFromAppInfo(Context ctx, ArrayList<String> labels,
                                          ArrayList<String> values,
                                          com.fenvozo.livestore.models.AppInfoModel.UrlModel u) {
        // Adds options from the app info kept in preferences and then from the healthy list,
        // checking each against what the lists already hold. Portals without seeds add their bare
        // URL labelled by host, deduplicated by value. Seeded portals add each entry deduplicated
        // by label, so two seeds with the same name but different URLs keep only the first.
        if (ctx == null || labels == null || values == null) return;
        try {
            com.fenvozo.livestore.helper.PreferenceHelper ph =
                new com.fenvozo.livestore.helper.PreferenceHelper(ctx);
            com.fenvozo.livestore.models.AppInfoModel appInfo = ph.getSharedPreferenceAppInfo();
            if (appInfo != null) {
                List<com.fenvozo.livestore.models.AppInfoModel.UrlModel> res = appInfo.getResult();
                if (res != null) for (int i = 0; i < res.size(); i++) {
                    com.fenvozo.livestore.models.AppInfoModel.UrlModel pu = res.get(i);
                    if (pu == null) continue;
                    String seeds = pu.getCategorySync();
                    if (seeds == null || seeds.trim().isEmpty()) {
                        String url = pu.getUrl();
                        if (url != null && !url.trim().isEmpty()) {
                            String norm = stripSeed(url.trim());
                            if (!values.contains(norm)) {
                                labels.add(DnsRace.hostOf(norm));
                                values.add(norm);
                            }
                        }
                        continue;
                    }
                    seeds = seeds.trim();
                    if (seeds.isEmpty()) continue;
                    String[] parts = seeds.split("\\|\\|");
                    for (int k = 0; k < parts.length; k++) {
                        String p = parts[k]; if (p == null) continue;
                        p = p.trim(); if (p.isEmpty()) continue;
                        String v = stripSeed(p); if (v.isEmpty()) continue;
                        String lab = seedLabel(p);
                        if (!lab.isEmpty() && !labels.contains(lab)) { labels.add(lab); values.add(v); }
                    }
                }
            }
            // healthy DNS list
            ArrayList<String> healthy = DnsRace.loadList(ctx, "healthy");
            // Healthy entries are deduplicated by value and skipped when no host can be taken from
            // them.
            if (healthy != null) for (int i = 0; i < healthy.size(); i++) {
                String h = healthy.get(i); if (h == null) continue;
                if (values.contains(h)) continue;
                String host = DnsRace.hostOf(h); if (host.isEmpty()) continue;
                labels.add(host); values.add(h);
            }
        } catch (Throwable t) { }
    }

    /**
     * Reads the newline-separated fallback list, preferring the in-memory copy and otherwise the
     * panel_dns_seeds preference, which still holds the list after a restart has emptied the
     * static field.
     */
    private static void appendFromCache(Context ctx, ArrayList<String> labels, ArrayList<String> values) {
        if (ctx == null || labels == null || values == null) return;
        try {
            String pdns = cachedSeeds;
            if (pdns == null || pdns.trim().isEmpty()) {
                android.content.SharedPreferences sp =
                    ctx.getSharedPreferences("supreme_dns_force", Context.MODE_PRIVATE);
                pdns = sp.getString("panel_dns_seeds", "");
                if (pdns == null) return;
                pdns = pdns.trim();
                if (pdns.isEmpty()) return;
            } else pdns = pdns.trim();
            android.util.Log.e("SUPREME_DNS", "appendFromCache bytes=" + pdns.length());
            String[] lines = pdns.split("\n");
            android.util.Log.e("SUPREME_DNS", "appendFromCache lines=" + lines.length);
            for (int i = 0; i < lines.length; i++) {
                String p = lines[i]; if (p == null) continue;
                p = p.trim(); if (p.isEmpty()) continue;
                String v = stripSeed(p); if (v.isEmpty()) continue;
                String lab = seedLabel(p);
                // Entries are deduplicated by label as in bind, so a repeated name keeps its first
                // URL.
                if (!lab.isEmpty() && !labels.contains(lab)) { labels.add(lab); values.add(v); }
            }
            android.util.Log.e("SUPREME_DNS", "appendFromCache labels now=" + labels.size());
        } catch (Throwable t) { }
    }

    public static String seedLabel(String line) {
        if (line == null) return "";
        String raw;
        if (line.contains("@@")) {
            raw = line.substring(0, line.indexOf("@@")).trim();
            if (!raw.isEmpty()) return raw;
        }
        return DnsRace.hostOf(stripSeed(line));
    }

    // Sets each playlist's url to its forced DNS, unless its own seeds already hold that host.
    public static void applyForces(Context ctx, com.fenvozo.livestore.models.AppInfoModel appInfo) {
        if (ctx == null || appInfo == null) return;
        try {
            java.util.List<?> r = appInfo.getResult();
            if (r == null) return;
            // Only elements that are UrlModel instances are considered, and an exception stops the
            // loop without any report.
            for (int i=0;i<r.size();i++) {
                Object o = r.get(i);
                if (o instanceof com.fenvozo.livestore.models.AppInfoModel.UrlModel) {
                    com.fenvozo.livestore.models.AppInfoModel.UrlModel u = (com.fenvozo.livestore.models.AppInfoModel.UrlModel) o;
                    String force = getForced(ctx, u.getId());
                    if (force == null || force.isEmpty()) continue;
                    ArrayList<String> seeds = DnsRace.seedsOf(u);
                    if (DnsRace.seedsContainHost(seeds, DnsRace.hostOf(force))) continue;
                    u.setUrl(force);
                }
            }
        } catch (Throwable t) { }
    }

    /**
     * Reads force_<id> from the shared preferences; a missing key, a null context and any failure
     * all give an empty string, which callers treat as automatic.
     */
    public static String getForced(Context ctx, String playlistId) {
        if (ctx == null) return "";
        try {
            android.content.SharedPreferences sp =
                ctx.getSharedPreferences("supreme_dns_force", Context.MODE_PRIVATE);
            return sp.getString(keyOf(playlistId), "");
        } catch (Throwable t) { return ""; }
    }

    private static SharedPreferences prefs(Context c) {
        // Every key in this class sits in this one private file; appendFromCache and getForced
        // open it by name as well.
        return c.getSharedPreferences("supreme_dns_force", Context.MODE_PRIVATE);
    }

    /**
     * Fills the sp_dns spinner with the playlist's DNS seeds and preselects its forced DNS.
     */
    public static void bind(View v, Context ctx, com.fenvozo.livestore.models.AppInfoModel.UrlModel listItem) {
        // Works in a fixed order: find the spinner, build labels and values starting with the
        // Automatic entry, publish values to lastUrls, attach an adapter, select the forced entry,
        // then fill service rows and rename the add button. An exception is logged and leaves the
        // form set up only as far as it got.
        if (v == null || ctx == null) return;
        try {
            // The compiled id is used only when the view holds a matching child; otherwise the id
            // is looked up by name in the context's package.
            int spinnerId = v.findViewById(com.cytevan.migrationlab.R.id.sp_dns) != null ? com.cytevan.migrationlab.R.id.sp_dns : 0;
            if (spinnerId == 0) {
                spinnerId = ctx.getResources().getIdentifier("sp_dns", "id", ctx.getPackageName());
                if (spinnerId == 0) { android.util.Log.e("SUPREME_DNS", "sp_dns not found in layout"); return; }
            }
            Spinner sp = v.findViewById(spinnerId);
            if (sp == null) { android.util.Log.e("SUPREME_DNS", "sp_dns not found in layout"); return; }

            // relabel the name field
            android.widget.TextView txtName = v.findViewById(com.fenvozo.livestore.R.id.str_list_name);
            if (txtName != null) txtName.setText("Playlist DNS");

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>(); // "" = automatic
            labels.add("Automatic \u2014 fastest working DNS");
            values.add("");

            String loadedSync = "";
            if (listItem != null) {
                loadedSync = loadSeedsFor(ctx, listItem);
                android.util.Log.e("SUPREME_DNS", "bind model id=" + listItem.getId() + " name=" + listItem.getName() + " loadedSync=" + loadedSync);
            }
            // Seeds from loadSeedsFor are split on || and deduplicated by label; only when none
            // were found does the model's own seed list from DnsRace.seedsOf fill in, deduplicated
            // by value and labelled by host.
            if (loadedSync != null && !loadedSync.trim().isEmpty()) {
                String[] parts = loadedSync.trim().split("\\|\\|");
                for (int k = 0; k < parts.length; k++) {
                    String p = parts[k]; if (p == null) continue;
                    p = p.trim(); if (p.isEmpty()) continue;
                    String v2 = stripSeed(p); if (v2.isEmpty()) continue;
                    String lab = seedLabel(p);
                    if (!lab.isEmpty() && !labels.contains(lab)) { labels.add(lab); values.add(v2); }
                }
            } else if (listItem != null) {
                ArrayList<String> mySeeds = DnsRace.seedsOf(listItem);
                if (mySeeds != null) for (int i=0;i<mySeeds.size();i++) {
                    String s = mySeeds.get(i);
                    if (s == null || values.contains(s)) continue;
                    labels.add(DnsRace.hostOf(s)); // this playlist's own DNS
                    values.add(s);
                }
            }

            // Published by reference, so position i of the adapter matches index i of lastUrls;
            // later reads depend on that alignment and on no other bind replacing the list.
            lastUrls = values;

            Resources res = ctx.getResources();
            String rpkg = ctx.getPackageName();
            // Uses the app's own item and dropdown layouts when the package defines them, else the
            // platform defaults.
            int slId = res.getIdentifier("dns_spinner_item", "layout", rpkg);
            if (slId == 0) slId = android.R.layout.simple_spinner_item;
            ArrayAdapter<String> adp = new ArrayAdapter<>(ctx, slId, labels);
            int ddId = res.getIdentifier("dns_spinner_dropdown", "layout", rpkg);
            if (ddId == 0) ddId = android.R.layout.simple_spinner_dropdown_item;
            adp.setDropDownViewResource(ddId);
            sp.setAdapter(adp);

            // preselect the forced DNS, if any
            int sel = 0;
            if (listItem != null) {
                String force = getForced(ctx, listItem.getId());
                if (force != null && !force.isEmpty()) {
                    // Starts at 1 to skip Automatic and picks the first option whose
                    // DnsRace.hostOf matches the forced URL's ignoring case; with no match the
                    // spinner stays at 0, Automatic.
                    for (int i = 1; i < values.size(); i++) {
                        if (DnsRace.hostOf(values.get(i)).equalsIgnoreCase(DnsRace.hostOf(force))) { sel = i; break; }
                    }
                }
            }
            sp.setSelection(sel);
            sp.setVisibility(View.VISIBLE);

            // service rows use the playlist being edited, else this one
            Context actx = v.getContext();
            com.fenvozo.livestore.models.AppInfoModel.UrlModel pend = peekEditModel();
            if (pend == null) pend = listItem;
            DnsRows.fillServices(v, actx, pend);
            // Turn “Add Playlist” button into “Save playlist” for this edit form.
            View btnAddView = v.findViewById(com.fenvozo.livestore.R.id.btn_add);
            if (btnAddView instanceof android.widget.TextView) {
                android.widget.TextView b = (android.widget.TextView) btnAddView;
                b.setText("Save playlist");
            }
            android.util.Log.e("SUPREME_DNS", "DNS options=" + values.size());
        } catch (Throwable t) { android.util.Log.e("SUPREME_DNS", "DnsPicker.bind failed", t); }
    }

    /** Stores the spinner choice as the playlist's forced DNS and applies it to the listItem. */
    public static void applyFromSpinner(Context ctx, View v, com.fenvozo.livestore.models.AppInfoModel.UrlModel listItem) {
        // Maps the spinner position through lastUrls. Position 0, a position outside the list or
        // an empty entry removes the forced key, which means automatic. Otherwise the chosen URL
        // is saved under force_<id> and also set as the model's url. Unlike bind, there is no
        // lookup of the spinner by name, so a form whose spinner only that lookup finds returns
        // without saving.
        if (ctx == null || v == null || listItem == null) return;
        try {
            int spinnerId = v.findViewById(com.cytevan.migrationlab.R.id.sp_dns) != null ? com.cytevan.migrationlab.R.id.sp_dns : 0;
            if (spinnerId == 0) return;
            Spinner sp = v.findViewById(spinnerId);
            if (sp == null) return;
            int pos = sp.getSelectedItemPosition();
            String uid = listItem.getId();
            if (pos <= 0 || lastUrls == null || pos >= lastUrls.size()) {
                setForced(ctx, uid, ""); // automatic
                android.util.Log.e("SUPREME_DNS", "DNS mode Automatic (probe)");
                return;
            }
            String chosen = lastUrls.get(pos);
            if (chosen == null || chosen.isEmpty()) {
                setForced(ctx, uid, "");
                android.util.Log.e("SUPREME_DNS", "DNS mode Automatic (probe)");
                return;
            }
            setForced(ctx, uid, chosen);
            listItem.setUrl(chosen);
            android.util.Log.e("SUPREME_DNS", "DNS forced -> " + DnsRace.hostOf(chosen));
        } catch (Throwable t) { }
    }

    public static String stripSeed(String pair) {
        if (pair == null) return "";
        if (pair.contains("@@")) pair = pair.substring(pair.indexOf("@@") + 2);
        return pair.trim();
    }

    /**
     * Returns the URL behind the current spinner position, or an empty string for Automatic, a
     * missing spinner or a position outside lastUrls.
     */
    public static String selectedUrl(View v) {
        String pick = "";
        try {
            if (v == null) return "";
            int resId = v.findViewById(com.cytevan.migrationlab.R.id.sp_dns) != null ? com.cytevan.migrationlab.R.id.sp_dns : 0;
            if (resId != 0) {
                Spinner sp = v.findViewById(resId);
                if (sp != null) {
                    int p = sp.getSelectedItemPosition();
                    if (lastUrls != null && p > 0 && p < lastUrls.size() && lastUrls.get(p) != null)
                         pick = lastUrls.get(p);
                }
            }
        } catch (Throwable t) { }
        return pick;
    }

    public static void setForced(Context ctx, String playlistId, String url) {
        if (ctx == null) return;
        try {
            SharedPreferences.Editor ed = prefs(ctx).edit();
            String k = keyOf(playlistId);
            // A null or empty url removes the key instead of storing an empty string; apply
            // updates the in-memory preferences at once, so getForced in this process sees the
            // change immediately.
            if (url == null || url.isEmpty()) ed.remove(k); else ed.putString(k, url);
            ed.apply();
        } catch (Throwable t) { }
    }

    /**
     * Picks the edit URL by priority: the spinner choice, then the model's url with any name@@
     * prefix stripped, then its first seed, then the first non-Automatic option of the last bind,
     * else an empty string.
     */
    public static String resolveUrlForEdit(View view, com.fenvozo.livestore.models.AppInfoModel.UrlModel item) {
        String chosen = selectedUrl(view);
        if (chosen != null && !chosen.isEmpty()) return chosen;
        if (item != null) {
            String u = item.getUrl();
            if (u != null && !u.trim().isEmpty()) return stripSeed(u.trim());
            ArrayList<String> dseeds = DnsRace.seedsOf(item);
            if (dseeds != null && !dseeds.isEmpty() && dseeds.get(0) != null) return dseeds.get(0);
        }
        if (lastUrls != null && lastUrls.size() > 1 && lastUrls.get(1) != null) return lastUrls.get(1);
        return "";
    }

    /**
     * Scans the stored app info for portals that own the chosen URL's host, either among their
     * seeds or as the host of their own url, and returns the first non-empty forced DNS among
     * them. Owners with nothing forced are passed over, so a later owner's value can win; no match
     * gives an empty string.
     */
    public static String resolveForced(Context ctx, String chosenUrl) {
        if (ctx == null || chosenUrl == null) return "";
        try {
            com.fenvozo.livestore.helper.PreferenceHelper ph =
                new com.fenvozo.livestore.helper.PreferenceHelper(ctx);
            com.fenvozo.livestore.models.AppInfoModel appInfo = ph.getSharedPreferenceAppInfo();
            if (appInfo == null) return "";
            java.util.List<com.fenvozo.livestore.models.AppInfoModel.UrlModel> res = appInfo.getResult();
            if (res == null) return "";
            String chosenHost = DnsRace.hostOf(chosenUrl);
            for (int i=0;i<res.size();i++) {
                com.fenvozo.livestore.models.AppInfoModel.UrlModel pu = res.get(i);
                if (pu == null) continue;
                ArrayList<String> seeds = DnsRace.seedsOf(pu);
                boolean owner = DnsRace.seedsContainHost(seeds, chosenHost);
                if (!owner) {
                    String url = pu.getUrl();
                    if (url != null) {
                        if (!chosenHost.equalsIgnoreCase(DnsRace.hostOf(url))) continue;
                    } else continue;
                }
                String force = getForced(ctx, pu.getId());
                if (force != null && !force.isEmpty()) return force;
            }
        } catch (Throwable t) { }
        return "";
    }
}
