package com.cytevan.supreme;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server rotation for logins outside the startup screen. A login URL belongs to a family: the
 * same credentials on every endpoint of the saved playlist that owns it (only the pinned endpoint
 * when one is forced). choose() races the family and returns the fastest server that accepts the
 * login; next() hands out the members not tried yet after a failed login.
 */
public final class DnsRace {
    private static final String PREFS = "supreme_dns_race";
    /** Members of the active family, credentialed login URLs, in trial order. */
    private static final List<String> family = new ArrayList<>();
    /** Endpoints (stripped) of the active family already tried in this rotation. */
    private static final Set<String> tried = new HashSet<>();
    /** URL last handed out by next(); the login that follows continues the rotation. */
    private static String rotated;

    private DnsRace() {
    }

    /** Lower-case host of a URL or bare "host[:port]", also after a "label@@" prefix; "" if none. */
    public static String hostOf(String url) {
        if (url == null) return "";
        String value = url.contains("@@") ? url.substring(url.indexOf("@@") + 2) : url;
        value = value.trim();
        if (value.isEmpty()) return "";
        if (!value.contains("://")) value = "http://" + value;
        try {
            String host = Uri.parse(value).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** A stored list of endpoint URLs, such as "healthy"; empty when none was saved. */
    public static ArrayList<String> loadList(Context context, String name) {
        ArrayList<String> list = new ArrayList<>();
        if (context == null || name == null) return list;
        try {
            JSONArray values = new JSONArray(prefs(context).getString("list_" + name, "[]"));
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index, "").trim();
                if (!value.isEmpty() && !list.contains(value)) list.add(value);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    private static void saveList(Context context, String name, List<String> values) {
        prefs(context).edit().putString("list_" + name, new JSONArray(values).toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The playlist's DNS seeds: every "label@@url" entry of its category sync without the label,
     * then its own URL, without duplicates.
     */
    public static ArrayList<String> seedsOf(com.fenvozo.livestore.models.AppInfoModel.UrlModel model) {
        ArrayList<String> seeds = new ArrayList<>();
        if (model == null) return seeds;
        String sync = model.getCategorySync();
        if (sync != null) {
            for (String entry : sync.split("\\|\\|")) add(seeds, entry);
        }
        add(seeds, model.getUrl());
        return seeds;
    }

    private static void add(ArrayList<String> seeds, String entry) {
        if (entry == null) return;
        String value = entry.contains("@@") ? entry.substring(entry.indexOf("@@") + 2) : entry;
        value = value.trim();
        if (!value.isEmpty() && !seeds.contains(value)) seeds.add(value);
    }

    /** True when one of the seeds has this host, ignoring case. */
    public static boolean seedsContainHost(ArrayList<String> seeds, String host) {
        if (seeds == null || host == null || host.isEmpty()) return false;
        for (String seed : seeds) if (host.equalsIgnoreCase(hostOf(seed))) return true;
        return false;
    }

    private static String key(String url) {
        return FastDns.strip(url);
    }

    private static boolean member(String url) {
        String key = key(url);
        for (String item : family) if (key(item).equals(key)) return true;
        return false;
    }

    /**
     * Makes the family of this login URL the active one and starts a new rotation with the URL as
     * tried. A URL handed out by next() continues the current rotation instead.
     */
    public static synchronized void activateFamily(Context context, String url) {
        if (context == null || url == null || url.trim().isEmpty()) return;
        if (url.equals(rotated)) return;
        load(context, url);
        tried.add(key(url));
    }

    private static void load(Context context, String url) {
        family.clear();
        tried.clear();
        rotated = null;
        family.addAll(members(context, url));
    }

    /**
     * The URL itself, then its credentials on every other endpoint of the owning playlist. A
     * pinned endpoint is the only member. A URL no saved playlist owns is a family of one.
     */
    private static List<String> members(Context context, String url) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        JSONObject owner = owner(context, url);
        String pinned = owner == null ? "" : FastDns.forced(context, owner);
        if (pinned.isEmpty()) out.put(key(url), url);
        if (owner != null) {
            List<String> sources = pinned.isEmpty() ? FastDns.endpoints(context, owner) : Collections.singletonList(pinned);
            for (String source : sources) {
                String login = FastDns.credentials(url, source);
                if (!out.containsKey(key(login))) out.put(key(login), login);
            }
        }
        if (out.isEmpty()) out.put(key(url), url);
        return new ArrayList<>(out.values());
    }

    /** The saved playlist with the same username and password that lists this URL's endpoint. */
    private static JSONObject owner(Context context, String url) {
        try {
            Uri login = Uri.parse(url);
            String user = login.getQueryParameter("username"), password = login.getQueryParameter("password");
            if (user == null || password == null) return null;
            String endpoint = key(url);
            JSONArray urls = new JSONObject(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .getString("APP_INFO_MODEL", "{}")).optJSONArray("urls");
            if (urls == null || endpoint.isEmpty()) return null;
            for (int index = 0; index < urls.length(); index++) {
                JSONObject playlist = urls.optJSONObject(index);
                if (playlist == null) continue;
                Uri saved = Uri.parse(playlist.optString("url"));
                if (!user.equals(saved.getQueryParameter("username"))
                        || !password.equals(saved.getQueryParameter("password"))) continue;
                if (FastDns.endpoints(context, playlist).contains(endpoint) || FastDns.own(playlist).contains(endpoint)) {
                    return playlist;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The next family member not tried in this rotation after current failed, or null when all
     * were tried.
     */
    public static synchronized String next(Context context, String current) {
        if (context == null || current == null || current.trim().isEmpty()) return null;
        if (!member(current)) load(context, current);
        tried.add(key(current));
        for (String candidate : family) {
            if (tried.add(key(candidate))) {
                rotated = candidate;
                return candidate;
            }
        }
        rotated = null;
        return null;
    }

    /**
     * The login URL to use: the fastest family member that accepts the login in a quick parallel
     * probe (at most FastDns.BUDGET ms). The verified endpoints are saved as the "healthy" list and
     * every member's result goes to the report server (DnsReport, on its own thread). A
     * URL handed out by next(), a family of one and a URL without credentials are returned
     * without probing; with no answer the first member is used.
     */
    public static String choose(Context context, String url) {
        if (context == null || url == null) return url;
        List<String> candidates;
        synchronized (DnsRace.class) {
            if (url.equals(rotated)) {
                rotated = null;
                return url;
            }
            if (!member(url)) {
                load(context, url);
                tried.add(key(url));
            }
            candidates = new ArrayList<>(family);
        }
        if (candidates.isEmpty()) return url;
        Uri login = Uri.parse(url);
        if (candidates.size() < 2 || login.getQueryParameter("username") == null
                || login.getQueryParameter("password") == null) return candidates.get(0);
        FastDns.Scan scan = new FastDns.Scan();
        FastDns.Hit best = null;
        ArrayList<String> healthy = new ArrayList<>();
        ArrayList<DnsProbe> probes = new ArrayList<>();
        try {
            FastDns.round(scan, candidates, FastDns.BUDGET, 1100, false);
            ArrayList<FastDns.Hit> hits = new ArrayList<>(scan.working);
            Collections.sort(hits, (a, b) -> Long.compare(a.millis, b.millis));
            for (FastDns.Hit hit : hits) {
                if (best == null) best = hit;
                String endpoint = key(hit.url);
                if (!endpoint.isEmpty() && !healthy.contains(endpoint)) healthy.add(endpoint);
            }
            // One result per member, by endpoint so no credentials leave the device: an accepted
            // login with its time; any other member counts as finished only when every probe of
            // the round answered.
            for (String candidate : candidates) {
                DnsProbe probe = new DnsProbe();
                probe.url = key(candidate);
                for (FastDns.Hit hit : hits) if (key(hit.url).equals(probe.url)) { probe.ok = true; probe.ms = hit.millis; break; }
                probe.done = probe.ok || scan.completed >= candidates.size();
                probes.add(probe);
            }
        } finally {
            scan.close();
        }
        saveList(context, "healthy", healthy);
        Thread report = new Thread(new DnsReport(probes, null, null), "SupremeDnsReport");
        report.setDaemon(true);
        report.start();
        String chosen = best == null ? candidates.get(0) : best.url;
        synchronized (DnsRace.class) {
            if (member(chosen)) tried.add(key(chosen));
        }
        return chosen;
    }
}
