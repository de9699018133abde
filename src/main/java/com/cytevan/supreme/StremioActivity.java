/*
 * Builds the whole screen in code for browsing movie and series catalogues from Stremio add-ons,
 * opening episode lists for series and handing a chosen title or episode to a QualityBoard that
 * shows its sources. onCreate lays out the views and reads the saved add-on list, loadManifests
 * fetches every enabled manifest in parallel, and load, details, episodes and streams then replace
 * the body for each screen. Background work runs on executors and reports back through the
 * main-thread handler. A shared generation counter is bumped on each screen change so that late
 * results from older requests fail alive() and are dropped. The screen string records where the
 * user is and drives back navigation, while a non-null MovieWorld takes over catalogue loading.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native movie world. Streaming works through configured Stremio add-ons. */
public final class StremioActivity extends Activity {
    static class Addon {
        /**
         * Addons are re-sorted in ascending order of this value after each manifest arrives, so
         * lower numbers come first.
         */
        int panelPriority = 100;
        /**
         * error stays empty for a manifest that loaded; loadAddon fills it with an "HTTP nnn" code
         * or a fallback text for a placeholder entry.
         */
        String error = "", url, base;
        JSONObject manifest;
        String name;

        Addon(String u, JSONObject m) {
            url = u;
            base = u.substring(0, u.length() - "/manifest.json".length());
            manifest = m;
            name = m.optString("name", "Add-on");
        }
    }

    /**
     * Reflective poster-loading method, resolved by fetchPoster on first use and then reused.
     */
    private static Method posterLoader;
    /**
     * Static response cache shared by every instance of the screen. sizeOf charges one unit per
     * 512 characters with a minimum of 1, so the 8192-unit limit is about four million characters.
     * A 10,000-character catalogue costs 19 units, and a 100-character reply costs 1.
     */
    static final LruCache<String, String> responseCache = new LruCache<String, String>(8192) {
        @Override
        protected int sizeOf(String key, String value) {
            return Math.max(1, value.length() / 512);
        }
    };
    /**
     * Time each cached URL was stored, in elapsedRealtime milliseconds, because the LruCache keeps
     * only the body. fetch compares it against the TTL.
     */
    static final ConcurrentHashMap<String, Long> responseTimes = new ConcurrentHashMap<>();
    final ExecutorService checks = java.util.concurrent.Executors.newFixedThreadPool(4);
    final ArrayList<PluginSource> currentSources = new ArrayList<>();
    /**
     * Runs the individual manifest requests, up to six at a time, for the completion service in
     * loadManifests.
     */
    final ExecutorService services = Executors.newFixedThreadPool(6);
    /**
     * Runs the coordinating background tasks for manifest loading, catalogue pages and meta
     * lookups, with at most three active at once.
     */
    final ExecutorService net = Executors.newFixedThreadPool(3);
    /**
     * Every background result is posted through this handler so that views are touched only on the
     * main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Id passed to streams, either a movie id or an episode id. It is cleared when a detail or
     * episode screen opens.
     */
    String activeSourceId;
    QualityBoard qualityBoard;
    SourceBoard sourceBoard;
    LinearLayout page, categories, body;
    View discoveryToolbar;
    TextView status;
    MovieWorld world;
    boolean subtitleMode;
    EditText search;
    /**
     * Remembers the season last shown so that sourceBack can return to the same season tab.
     */
    int lastSubtitleCount, episodeSeason = 1;
    /**
     * Saved add-on entries, each an object with "url", optional "enabled" (absent means enabled)
     * and optional "name". save() persists it.
     */
    JSONArray saved;

    /**
     * True only if g is still the current generation and the activity is alive. Each async
     * callback captures its own g, so any later navigation that bumps generation makes stale
     * results return silently.
     */
    boolean alive(int g) {
        return g == generation && !isFinishing() && !isDestroyed();
    }

    Button button(String s, Runnable r) {
        return PluginUi.button(this, s, r);
    }

    int dp(float v) {
        return PluginUi.dp(this, v);
    }

    TextView label(String s, int sp) {
        return PluginUi.label(this, s, sp);
    }

    /**
     * Form-encodes as UTF-8 and then turns '+' into "%20" so the value fits a URL path segment.
     * For example, "star wars" becomes "star%20wars".
     */
    public static String enc(String v) throws Exception {
        return java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20");
    }

    /**
     * Caches only manifest, catalogue and meta responses: manifests for 30 minutes and the rest
     * for 5. Time is measured with elapsedRealtime, so wall-clock changes don't affect expiry. A
     * catalogue stored at t=0 is served from memory until 300,000 ms have passed. Each hit parses
     * a fresh JSONObject, so callers such as load that put fields into metas never change the
     * cached text.
     */
    static JSONObject fetch(String url) throws Exception {
        boolean manifest = url.endsWith("/manifest.json"), cacheable = manifest || url.contains("/catalog/") || url.contains("/meta/");
        if (cacheable) {
            String cached = responseCache.get(url);
            Long at = responseTimes.get(url);
            int ttl = manifest ? 30 * 60_000 : 5 * 60_000;
            // Both the body and the timestamp are needed, because the LRU can evict a body while
            // its timestamp remains.
            if (cached != null && at != null && SystemClock.elapsedRealtime() - at < ttl)
                return new JSONObject(cached);
        }
        // Other URLs always go to the network. A failure throws before anything is cached.
        JSONObject fresh = fetchNetwork(url);
        if (cacheable) {
            responseCache.put(url, fresh.toString());
            responseTimes.put(url, SystemClock.elapsedRealtime());
            // Once more than 128 timestamps exist, any whose bodies the LRU has already evicted
            // are dropped.
            if (responseTimes.size() > 128)
                responseTimes.keySet().retainAll(responseCache.snapshot().keySet());
        }
        return fresh;
    }

    /**
     * Refuses addresses that PluginPlaybackActivity.web rejects. Any status other than 200 becomes
     * an IOException with the message "HTTP <code>", which loadAddon later pulls out for display.
     * The body must be a JSON object or parsing throws.
     */
    static JSONObject fetchNetwork(String url) throws Exception {
        if (!PluginPlaybackActivity.web(url))
            throw new java.io.IOException("Invalid address");
        NetworkClients.Reply reply = NetworkClients.json(url, null);
        if (reply.code != 200)
            throw new java.io.IOException("HTTP " + reply.code);
        return new JSONObject(reply.text);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle(ThemeKit.movieBox(this));
        // Immersive sticky mode hides the status and navigation bars, and the layout flags let
        // content draw beneath them.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(10), dp(18), dp(8));
        page.setBackground(ThemeKit.background(this));
        setContentView(page);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("‹ Back", this::onBackPressed), new LinearLayout.LayoutParams(dp(80), dp(38)));
        TextView title = label(ThemeKit.movieBox(this), 24);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(top);
        world = new MovieWorld(this);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        // The catalogue filters take three parts of the toolbar width and the search field takes
        // one.
        toolbar.addView(world.filters(), new LinearLayout.LayoutParams(0, dp(38), 3f));
        search = new EditText(this);
        search.setId(View.generateViewId());
        search.setTextColor(-1);
        search.setHintTextColor(0xffd1e5f4);
        search.setHint("Search");
        search.setTextSize(14);
        search.setPadding(dp(10), 0, dp(8), 0);
        ThemeKit.currentStyle(search);
        PluginUi.bind(search, getWindow());
        // Pressing the keyboard action runs the search and consumes the event.
        search.setOnEditorActionListener((v, a, e) -> {
            find();
            return true;
        });
        toolbar.addView(search, new LinearLayout.LayoutParams(0, dp(36), 1));
        toolbar.addView(button("Go", this::find), new LinearLayout.LayoutParams(dp(48), dp(36)));
        // Clearing the text and calling find with an empty query returns to the plain catalogue.
        toolbar.addView(button("×", () -> {
            search.setText("");
            find();
        }), new LinearLayout.LayoutParams(dp(40), dp(36)));
        discoveryToolbar = toolbar;
        page.addView(toolbar);
        categories = new LinearLayout(this);
        status = label((ThemeKit.arabic(this) ? "جارٍ تحميل " : "Loading ") + ThemeKit.movieBox(this) + "…", 12);
        status.setPadding(dp(8), 0, dp(8), 0);
        // The status line starts hidden with zero height. showStatus later gives it a height of
        // 20dp.
        status.setVisibility(View.GONE);
        page.addView(status, new LinearLayout.LayoutParams(-1, 0));
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // With zero height and weight 1, the scroll area fills whatever height the rows above
        // leave.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        loadSaved();
        saved = AppConfig.addons(this, saved);
        loadManifests();
    }

    /**
     * Closes the current quality board and drops both board references. Because sourceBoard
     * becomes null, sourceButton ignores rows that arrive afterwards.
     */
    void detachSources() {
        if (qualityBoard != null)
            qualityBoard.close();
        qualityBoard = null;
        sourceBoard = null;
    }

    void showStatus() {
        status.setVisibility(View.VISIBLE);
        status.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(20)));
    }

    final LazyPosters lazyPosters = new LazyPosters(this);
    final ArrayList<Addon> addons = new ArrayList<>();
    final ArrayList<JSONObject> entries = new ArrayList<>();
    String type = "movie", query = "", screen = "catalog";
    Addon selectedAddon;
    JSONObject selectedCatalog;

    /**
     * Reads the add-on list stored as a JSON string. When nothing is stored, it seeds three
     * enabled default entries in memory, and these are written only on the next save(). Stored
     * text that can't be parsed leaves an empty list.
     */
    void loadSaved() {
        try {
            String s = getSharedPreferences("supreme_addons", MODE_PRIVATE).getString("manifests", null);
            saved = s == null
                    ? new JSONArray()
                            .put(new JSONObject().put("url", "https://v3-cinemeta.strem.io/manifest.json")
                                    .put("enabled", true))
                            .put(new JSONObject().put("url", "https://opensubtitles-v3.strem.io/manifest.json")
                                    .put("enabled", true))
                            .put(new JSONObject()
                                    .put("url",
                                            "https://sooti.info/%7B%22DebridProvider%22%3A%22httpstreaming%22%2C%22DebridServices%22%3A%5B%7B%22provider%22%3A%22httpstreaming%22%2C%22http4khdhub%22%3Atrue%2C%22httpHDHub4u%22%3Atrue%2C%22httpUHDMovies%22%3Atrue%2C%22httpMoviesDrive%22%3Atrue%2C%22httpVixSrc%22%3Atrue%2C%22httpNetflixMirror%22%3Atrue%7D%5D%2C%22ShowCatalog%22%3Afalse%2C%22Languages%22%3A%5B%22English%22%2C%22German%22%5D%7D/manifest.json")
                                    .put("name", "Sootio HTTP").put("enabled", true))
                    : new JSONArray(s);
        } catch (Exception e) {
            saved = new JSONArray();
        }
    }

    void save() {
        // apply() writes in the background and does not report failure.
        getSharedPreferences("supreme_addons", MODE_PRIVATE).edit().putString("manifests", saved.toString()).apply();
    }

    /**
     * Switches the media type and clears search and selection, so categories() picks the first
     * catalogue of the new type as the default.
     */
    void kind(String k) {
        type = k;
        query = "";
        search.setText("");
        selectedAddon = null;
        selectedCatalog = null;
        categories();
        load(false);
    }

    /**
     * Hides the keyboard, clears the shown entries and reloads from the first page. The trimmed
     * query is also handed to the MovieWorld when one exists.
     */
    void find() {
        query = search.getText().toString().trim();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),
                0);
        entries.clear();
        if (world != null) {
            world.query = query;
        }
        load(false);
    }

    /**
     * Never returns null. On any fetch failure it builds a placeholder Addon whose manifest holds
     * only a name, so the entry still appears with its error. The name is the URL host, replaced
     * by a saved entry's "name" for the same URL, then by a fixed name for one known host. For
     * example, a fetch that throws "HTTP 503" yields error "HTTP 503", while a timeout yields
     * "Manifest unavailable". The placeholder has no catalogues, so it never satisfies
     * cataloguesReady.
     */
    Addon loadAddon(String u) {
        try {
            return AppConfig.decorate(this, new Addon(u, fetch(u)));
        } catch (Exception e) {
            String name = Uri.parse(u).getHost();
            for (int i = 0; i < saved.length(); i++) {
                org.json.JSONObject entry = saved.optJSONObject(i);
                if (entry != null && u.equals(entry.optString("url"))) {
                    name = entry.optString("name", name);
                }
            }
            if (u.contains("torrentio.strem.fun")) {
                name = "Torrentio";
            }
            try {
                Addon failed = new Addon(u, new JSONObject().put("name", name == null ? "Provider" : name));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("HTTP [0-9]{3}")
                        .matcher(String.valueOf(e.getMessage()));
                failed.error = m.find() ? m.group() : "Manifest unavailable";
                return AppConfig.decorate(this, failed);
            } catch (Exception p) {
                // This escapes only if building the placeholder fails. The completion service then
                // reports it, and loadManifests treats that result as a null add-on.
                throw new RuntimeException("Provider unavailable");
            }
        }
    }

    /**
     * True if any enabled URL contains "cinemeta" in any letter case. loadManifests then delays
     * the first catalogue render until an add-on with that name arrives.
     */
    static boolean preferredCatalogue(ArrayList<String> all) {
        for (String u : all) {
            if (u.toLowerCase(Locale.ROOT).contains("cinemeta")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once the loaded add-ons together declare at least one movie catalogue and one series
     * catalogue. These may come from different add-ons.
     */
    boolean cataloguesReady() {
        boolean movie = false, series = false;
        for (Addon addon : addons) {
            JSONArray cats = addon.manifest.optJSONArray("catalogs");
            for (int i = 0; cats != null && i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                if (c != null) {
                    movie |= "movie".equals(c.optString("type"));
                    series |= "series".equals(c.optString("type"));
                }
            }
        }
        return movie && series;
    }

    /**
     * manifestsPending counts manifests not yet handled on the main thread. manifestLoadToken
     * identifies the latest loadManifests call, so results from an older reload are discarded.
     */
    int manifestsPending, manifestLoadToken;

    /**
     * Restarts add-on loading from the saved list. Each manifest is handled on the main thread as
     * soon as it arrives, and the first catalogue can render before every manifest is in. A final
     * step then reloads the catalogue, opens management, or reports failure.
     */
    void loadManifests() {
        detachSources();
        final int token = ++manifestLoadToken;
        addons.clear();
        showStatus();
        final int g = ++generation;
        screen = "catalog";
        body.removeAllViews();
        status.setText("Loading catalogues…");
        final ArrayList<String> all = new ArrayList<>();
        // Only the first 64 saved entries are considered, and entries without "enabled" count as
        // enabled.
        for (int i = 0; i < saved.length() && i < 64; i++) {
            JSONObject o = saved.optJSONObject(i);
            if (o != null && o.optBoolean("enabled", true)) {
                all.add(o.optString("url"));
            }
        }
        manifestsPending = all.size();
        if (all.isEmpty()) {
            status.setText("No enabled add-ons. Check the panel configuration.");
            return;
        }
        // The "addonManagement" extra means the panel asked for the add-on manager. In that case
        // no catalogue is rendered early, and manage() opens once every manifest has been handled.
        boolean launchedFromPanel = getIntent().hasExtra("addonManagement");
        boolean cinemetaFirst = preferredCatalogue(all);
        // This outer task only gathers results. take() hands them back in completion order rather
        // than list order, while the fetches themselves run on the services pool.
        net.execute(() -> {
            // Load provider manifests concurrently and handle each one as soon as it finishes.
            java.util.concurrent.CompletionService<Addon> parallel = new java.util.concurrent.ExecutorCompletionService<>(
                    services);
            for (String u : all) {
                parallel.submit(() -> loadAddon(u));
            }
            for (int n = 0; n < all.size(); n++) {
                Addon loaded = null;
                try {
                    // A failed future leaves loaded null but is still counted, so manifestsPending
                    // reaches zero and the final step still runs.
                    loaded = parallel.take().get();
                } catch (InterruptedException stopped) {
                    // Interruption comes from shutdownNow in onDestroy, and the loop stops without
                    // posting more.
                    return;
                } catch (Exception ignored) {}
                final Addon source = loaded;
                // finished marks the last result taken. Posts run in order on the main looper, so
                // its runnable runs after all the others.
                final boolean finished = n == all.size() - 1;
                ui.post(() -> {
                    if (isFinishing() || isDestroyed() || token != manifestLoadToken)
                        return;
                    manifestsPending = Math.max(0, manifestsPending - 1);
                    // Lets a source screen that is already open learn about providers that load
                    // late, along with how many are still pending.
                    if (qualityBoard != null && "sources".equals(screen))
                        qualityBoard.providersUpdated(source, manifestsPending);
                    if (source != null) {
                        addons.add(source);
                        // Sorting after each insert keeps the list ordered by priority whatever
                        // the arrival order. The sort is stable, so equal priorities keep arrival
                        // order.
                        Collections.sort(addons,
                                (x, y) -> Integer.compare(x.panelPriority, y.panelPriority));
                        // The early render fires once both catalogue types exist. If a "cinemeta"
                        // URL is configured, it fires only when an add-on with that name arrives.
                        // The g check skips it if the user has already moved to another screen.
                        if (!launchedFromPanel && g == generation && cataloguesReady()
                                && (!cinemetaFirst || source.name.toLowerCase(Locale.ROOT).contains("cinemeta"))) {
                            selectedAddon = null;
                            selectedCatalog = null;
                            categories();
                            load(false);
                        }
                    }
                    // The completion step runs even if an early render already happened, so the
                    // catalogue is reloaded with the full add-on set.
                    if (finished && g == generation) {
                        if (launchedFromPanel) {
                            // The extra's boolean value chooses subtitle-only listing. Removing
                            // the extra makes a later reload behave like a normal launch.
                            subtitleMode = getIntent().getBooleanExtra("addonManagement", false);
                            getIntent().removeExtra("addonManagement");
                            manage();
                        } else if (!addons.isEmpty()) {
                            load(false);
                        } else {
                            status.setText("Catalogue providers unavailable. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Catalogue "extra" entries may be plain strings or objects with a "name". Both ["search"] and
     * [{"name":"search"}] match "search".
     */
    static boolean extra(JSONObject catalog, String name) {
        JSONArray a = catalog.optJSONArray("extra");
        if (a == null)
            return false;
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            if (name.equals(v) || v instanceof JSONObject && name.equals(((JSONObject) v).optString("name")))
                return true;
        }
        return false;
    }

    /**
     * Does nothing while a MovieWorld is set. Otherwise it rebuilds one chip per catalogue of the
     * current type and selects the first one as the default when nothing is selected yet.
     */
    void categories() {
        if (world != null)
            return;
        categories.removeAllViews();
        for (Addon a : addons) {
            JSONArray arr = a.manifest.optJSONArray("catalogs");
            if (arr == null)
                continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c == null || !type.equals(c.optString("type")))
                    continue;
                if (selectedCatalog == null) {
                    selectedCatalog = c;
                    selectedAddon = a;
                }
                final Addon addon = a;
                final JSONObject catalog = c;
                Button chip = button(addon.name + " · " + c.optString("name", c.optString("id")), () -> {
                    selectedAddon = addon;
                    selectedCatalog = catalog;
                    query = "";
                    search.setText("");
                    load(false);
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(40));
                p.rightMargin = dp(8);
                categories.addView(chip, p);
            }
        }
    }

    /**
     * generation is bumped on every navigation and request. pageNumber is the zero-based catalogue
     * page, 100 titles per page. more records whether the last page suggests another one.
     */
    int generation, pageNumber;
    boolean more;

    /**
     * Defers to the MovieWorld when one exists. Otherwise, an empty query fetches only the
     * selected catalogue at the current page. A non-empty query asks the first searchable
     * catalogue of the current type in every add-on. append keeps earlier pages and adds new
     * titles below them.
     */
    void load(boolean append) {
        if (world != null) {
            world.load();
            return;
        }
        screen = "catalog";
        selectedMeta = null;
        if (!append) {
            entries.clear();
            pageNumber = 0;
            body.removeAllViews();
        }
        final int g = ++generation;
        status.setText("Loading " + (query.isEmpty() ? "catalogue" : "search results") + "…");
        final Addon a = selectedAddon;
        final JSONObject c = selectedCatalog;
        // Page 2 gives an offset of 200, sent as "skip=200" when the catalogue supports skipping.
        final int offset = pageNumber * 100;
        final String q = query, t = type;
        net.execute(() -> {
            ArrayList<JSONObject> found = new ArrayList<>();
            boolean hasMore = false;
            int failures = 0;
            try {
                ArrayList<Addon> list = new ArrayList<>();
                // With no query and no selected add-on the list stays empty, and the screen shows
                // an empty catalogue.
                if (q.isEmpty()) {
                    if (a != null)
                        list.add(a);
                } else
                    list.addAll(addons);
                for (Addon addon : list) {
                    JSONArray arr = addon.manifest.optJSONArray("catalogs");
                    JSONObject cat = q.isEmpty() ? c : null;
                    if (q.isEmpty())
                        ;
                    else if (arr != null)
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            if (item != null && t.equals(item.optString("type")) && extra(item, "search")) {
                                cat = item;
                                break;
                            }
                        }
                    if (cat == null)
                        continue;
                    try {
                        // Builds paths such as base/catalog/movie/top.json,
                        // base/catalog/movie/top/skip=200.json or
                        // base/catalog/movie/top/search=star%20wars.json.
                        String option = q.isEmpty()
                                ? (offset > 0 && extra(cat, "skip") ? "skip=" + offset : "")
                                : "search=" + enc(q);
                        JSONArray metas = fetch(addon.base + "/catalog/" + enc(t) + "/" + enc(cat.optString("id"))
                                + (option.isEmpty() ? "" : "/" + option) + ".json").optJSONArray("metas");
                        if (metas == null)
                            continue;
                        // A full page of 100 from a catalogue that supports skipping is taken to
                        // mean another page exists.
                        if (q.isEmpty() && metas.length() >= 100 && extra(cat, "skip"))
                            hasMore = true;
                        // At most 300 titles are gathered per call across all add-ons, and metas
                        // without an id are dropped.
                        for (int i = 0; i < metas.length() && found.size() < 300; i++) {
                            JSONObject meta = metas.optJSONObject(i);
                            if (meta != null && !meta.optString("id").isEmpty()) {
                                // Tagging each title with its add-on URL lets details() ask that
                                // add-on for metadata first. A missing type is filled with the
                                // requested type.
                                meta.put("_addon", addon.url);
                                if (!meta.has("type"))
                                    meta.put("type", t);
                                found.add(meta);
                            }
                        }
                    } catch (Exception e) {
                        // A single Stremio source must not hide titles from another.
                        failures++;
                    }
                }
            } catch (Exception e) {
                failures++;
            }
            ArrayList<JSONObject> visible = found;
            boolean continues = hasMore;
            int failed = failures;
            ui.post(() -> {
                if (!alive(g))
                    return;
                // Titles are de-duplicated by id against what is already shown, so the first copy
                // seen across pages and add-ons is the one kept.
                HashSet<String> seen = new HashSet<>();
                for (JSONObject old : entries) {
                    seen.add(old.optString("id"));
                }
                for (JSONObject meta : visible) {
                    if (seen.add(meta.optString("id"))) {
                        entries.add(meta);
                    }
                }
                more = continues;
                status.setText(entries.size() + " titles" + (failed > 0 ? " · Some add-ons unavailable" : ""));
                render();
            });
        });
    }

    /**
     * Rebuilds the whole grid from entries on every call, six cards per row. The column width is
     * the screen width minus the page's 36dp of side padding, divided by six. At density 2 on a
     * 1920px screen, that gives (1920 - 72) / 6 = 308px per column and a 292px card.
     */
    void render() {
        body.removeAllViews();
        if (entries.isEmpty()) {
            body.addView(label(query.isEmpty()
                    ? "This catalogue is empty. Choose another category or add-on."
                    : "No matches. Try another title or clear the search.", 17));
            return;
        }
        int per = 6, poster = (getResources().getDisplayMetrics().widthPixels - dp(36)) / per;
        LinearLayout row = null;
        // Posters requested for this grid carry the current generation, so loads for a replaced
        // grid are skipped.
        final int g = generation;
        for (int i = 0; i < entries.size(); i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                body.addView(row);
            }
            final JSONObject item = entries.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            ThemeKit.style(card, 0);
            card.setPadding(dp(4), dp(4), dp(4), dp(4));
            card.setOnClickListener(v -> details(item));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(-1, dp(145)));
            TextView name = label(item.optString("name", "Untitled"), 12);
            name.setMaxLines(2);
            card.addView(name, new LinearLayout.LayoutParams(-1, dp(42)));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(poster - dp(8), dp(199));
            cardParams.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, cardParams);
            poster(image, item.optString("poster"), g);
        }
        if (more) {
            // Appending keeps the current entries and fetches the next page at offset pageNumber ×
            // 100.
            body.addView(button("Load more", () -> {
                pageNumber++;
                load(true);
            }));
        }
    }

    void poster(final ImageView image, final String url, final int g) {
        lazyPosters.load(image, url, g);
    }

    /**
     * Loads only if the request is current, the view is attached and the URL passes web(). The
     * loader method is found by reflection on first use and then cached. If the lookup fails, a
     * warning is logged, the image stays blank, and the lookup is tried again on the next poster.
     */
    void fetchPoster(final ImageView image, final String url, final int g) {
        if (alive(g) && image != null && image.isAttachedToWindow() && PluginPlaybackActivity.web(url)) {
            try {
                if (posterLoader == null) {
                    posterLoader = Class.forName("com.fenvozo.livestore.utils.ImageLoaderJava")
                            .getMethod("imageLoadPoster", Context.class, ImageView.class, String.class);
                }
                posterLoader.invoke(null, this, image, url);
            } catch (Exception ignored) {
                Log.w("SupremeArtwork", "Poster loader unavailable");
            }
        }
    }

    /**
     * Tells whether a manifest offers a resource such as "meta" for a given type and id. A plain
     * string entry is checked against the manifest-level "types" and "idPrefixes". An object entry
     * with that "name" is checked against its own lists. A missing list counts as a match, so
     * "meta" with idPrefixes ["tt"] accepts "tt0111161" when "types" is absent.
     */
    static boolean resource(JSONObject m, String name, String kind, String id) {
        JSONArray resources = m.optJSONArray("resources");
        if (resources == null)
            return false;
        for (int i = 0; i < resources.length(); i++) {
            Object v = resources.opt(i);
            if (name.equals(v)) {
                JSONArray types = m.optJSONArray("types"), prefixes = m.optJSONArray("idPrefixes");

                boolean typeMatches = types == null, prefixMatches = prefixes == null;
                for (int j = 0; types != null && j < types.length(); j++) {
                    if (kind.equals(types.optString(j))) {
                        typeMatches = true;
                    }
                }
                for (int j = 0; prefixes != null && j < prefixes.length(); j++) {
                    if (id.startsWith(prefixes.optString(j))) {
                        prefixMatches = true;
                    }
                }
                if (typeMatches && prefixMatches)
                    return true;
            }
            if (!(v instanceof JSONObject) || !name.equals(((JSONObject) v).optString("name")))
                continue;
            JSONObject r = (JSONObject) v;
            JSONArray types = r.optJSONArray("types"), prefixes = r.optJSONArray("idPrefixes");

            boolean typeMatches = types == null, prefixMatches = prefixes == null;
            for (int j = 0; types != null && j < types.length(); j++) {
                if (kind.equals(types.optString(j))) {
                    typeMatches = true;
                }
            }
            for (int j = 0; prefixes != null && j < prefixes.length(); j++) {
                if (id.startsWith(prefixes.optString(j))) {
                    prefixMatches = true;
                }
            }
            if (typeMatches && prefixMatches)
                return true;
        }
        return false;
    }

    JSONObject selectedMeta;

    /**
     * Non-series titles go straight to streams. For a series it looks up full metadata in the
     * background, tries each add-on that serves "meta" for the title, and keeps the first non-null
     * result. If every add-on fails, it falls back to the listing item.
     */
    void details(JSONObject item) {
        detachSources();
        if (!series(item)) {
            streams(item, item.optString("id"));
            return;
        }
        showStatus();
        final int g = ++generation;
        screen = "detail";
        activeSourceId = null;
        selectedMeta = item;
        body.removeAllViews();
        status.setText("Loading title and sources…");
        net.execute(() -> {
            JSONObject current = item;
            final ArrayList<Addon> ordered = new ArrayList<>(addons);
            // false sorts before true, so the add-on the title came from is asked first.
            Collections.sort(ordered, (x, y) -> Boolean.compare(!x.url.equals(item.optString("_addon")), !y.url.equals(item.optString("_addon"))));
            for (Addon a : ordered) {
                if (!resource(a.manifest, "meta", current.optString("type", type), current.optString("id")))
                    continue;
                try {
                    JSONObject meta = fetch(a.base + "/meta/" + enc(current.optString("type", type)) + "/"
                            + enc(current.optString("id")) + ".json").optJSONObject("meta");
                    if (meta != null) {
                        current = meta;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            JSONObject ready = current;
            ui.post(() -> {
                if (!alive(g))
                    return;
                selectedMeta = ready;
                JSONArray videos = ready.optJSONArray("videos");
                if (series(ready) && videos != null && videos.length() > 0) {
                    // Picks the smallest season above zero, so seasons {0, 1, 2} open on 1. If
                    // only season 0 exists, the fallback value 0 is used.
                    int first = 0, season = Integer.MAX_VALUE;
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject episode = videos.optJSONObject(i);
                        if (episode != null && episode.optInt("season", 1) > 0)
                            season = Math.min(season, episode.optInt("season", 1));
                    }
                    episodes(ready, videos, season == Integer.MAX_VALUE ? first : season);
                } else {
                    if (series(ready)) {
                        screen = "detail";
                        body.removeAllViews();
                        body.addView(label(ready.optString("name", "Series"), 25));
                        body.addView(label("No episodes were returned by the configured providers.", 16));
                        status.setText("Episodes unavailable");
                    } else {
                        streams(ready, ready.optString("id"));
                    }
                }
            });
        });
    }

    /**
     * Both "series" and "anime" use the episode flow. A missing type falls back to the type
     * currently being browsed.
     */
    boolean series(JSONObject o) {
        String t = o.optString("type", type);
        return "series".equals(t) || "anime".equals(t);
    }

    /**
     * Season tabs come from a TreeSet, so they are distinct and in ascending order, and the
     * current tab is highlighted. Each tab calls this method again. A video with no season counts
     * as season 1. An episode button opens streams with the episode id but keeps the series meta
     * as the item.
     */
    void episodes(JSONObject item, JSONArray videos, int season) {
        detachSources();
        generation++;
        showStatus();
        screen = "episodes";
        // The search toolbar is hidden on the episode and source screens.
        if (discoveryToolbar != null) {
            discoveryToolbar.setVisibility(View.GONE);
        }
        selectedMeta = item;
        activeSourceId = null;
        episodeSeason = season;
        body.removeAllViews();
        body.addView(label(item.optString("name", "Series"), 24));

        TreeSet<Integer> seasons = new TreeSet<>();
        for (int i = 0; i < videos.length(); i++) {
            if (videos.optJSONObject(i) != null) {
                seasons.add(videos.optJSONObject(i).optInt("season", 1));
            }
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        LinearLayout nav = new LinearLayout(this);
        for (final int seasonNumber : seasons) {
            Button button = button("Season " + seasonNumber, () -> episodes(item, videos, seasonNumber));
            button.setTextColor(seasonNumber == season ? 0xff55e7ff : Color.WHITE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(110), dp(38));
            p.rightMargin = dp(6);
            nav.addView(button, p);
        }
        scroller.addView(nav);
        body.addView(scroller);
        status.setText("Select an episode · sources load automatically");

        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video == null || video.optInt("season", 1) != season || video.optString("id").isEmpty()) {
                continue;
            }
            // A missing episode number falls back to the video's position in the whole list plus
            // one.
            Button button = button(
                    "Episode " + video.optInt("episode", i + 1) + " · "
                            + video.optString("title", video.optString("name", "")),
                    () -> streams(item, video.optString("id")));
            body.addView(button, new LinearLayout.LayoutParams(-1, dp(46)));
        }
    }

    /**
     * Returns to the remembered season when the selected meta is a series with videos. Otherwise
     * it goes back to the catalogue.
     */
    void sourceBack() {
        if (selectedMeta != null && series(selectedMeta) && selectedMeta.optJSONArray("videos") != null) {
            episodes(selectedMeta, selectedMeta.optJSONArray("videos"), episodeSeason);
        } else {
            load(false);
        }
    }

    /** Adds a source row to the current source board while the request is still current. */
    void sourceButton(final JSONObject item, final PluginSource source, final int g) {
        // Rows from an outdated request, or arriving after detachSources, are dropped.
        if (!alive(g) || sourceBoard == null)
            return;
        sourceBoard.add(source);
    }

    /**
     * Bumps the generation, closes any previous board and resets the collected sources and
     * subtitle count. The new QualityBoard takes over the cleared body, and the generation it
     * receives lets it check whether it is still current.
     */
    void streams(JSONObject item, String id) {
        showStatus();
        final int g = ++generation;
        if (qualityBoard != null)
            qualityBoard.close();
        sourceBoard = null;
        screen = "sources";
        selectedMeta = item;
        activeSourceId = id;
        currentSources.clear();
        lastSubtitleCount = 0;
        body.removeAllViews();
        if (discoveryToolbar != null)
            discoveryToolbar.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        qualityBoard = new QualityBoard(this, item, id, g);
    }

    @Override
    protected void onResume() {
        // Coming back to the source screen resumes the board, prunes the source rows and refreshes
        // the counts shown in the status.
        super.onResume();
        if (qualityBoard != null && "sources".equals(screen))
            qualityBoard.resume();
        if ("sources".equals(screen) && sourceBoard != null) {
            sourceBoard.prune();
            status.setText(currentSources.size() + " working copies · " + lastSubtitleCount + " subtitles");
        }
    }

    /**
     * Lists saved add-ons, or only subtitle add-ons in subtitle mode, each with a Disable/Enable
     * or Remove dialog. The shown name is the URL host, then the saved "name", then the loaded
     * manifest name. Changes are saved and the list redrawn at once, but manifests reload only
     * through the "Reload add-ons" button.
     */
    void manage() {
        showStatus();
        generation++;
        screen = "addons";
        body.removeAllViews();
        categories.removeAllViews();
        status.setText(subtitleMode ? "Subtitle add-ons · available in the video subtitle picker" : "Streaming and catalogue sources");
        body.addView(button("＋ Add manifest", this::addDialog));
        for (int i = 0; i < saved.length(); i++) {
            final JSONObject o = saved.optJSONObject(i);
            if (o == null || subtitleMode && !isSubtitleAddon(o))
                continue;
            // The captured index stays valid because every change calls manage() again and
            // rebuilds the buttons against the new list.
            final int index = i;
            String name = Uri.parse(o.optString("url")).getHost();
            if (name == null) {
                name = "Add-on";
            }
            name = o.optString("name", name);
            for (Addon a : addons) {
                if (a.url.equals(o.optString("url")))
                    name = a.name;
            }
            Button b = button((o.optBoolean("enabled", true) ? "✓ " : "○ ") + name, () -> DialogStyle.builder(
                    new AlertDialog.Builder(this).setTitle("Add-on").setItems(
                            new String[] { o.optBoolean("enabled", true) ? "Disable" : "Enable", "Remove" },
                            (d, w) -> {
                                try {
                                    if (w == 0) {
                                        o.put("enabled", !o.optBoolean("enabled", true));
                                    } else {
                                        // Removal copies every other entry into a new array,
                                        // leaving out the chosen index.
                                        JSONArray n = new JSONArray();
                                        for (int j = 0; j < saved.length(); j++) {
                                            if (j != index)
                                                n.put(saved.get(j));
                                        }
                                        saved = n;
                                    }
                                    save();
                                    manage();
                                } catch (Exception ignored) {
                                }
                            })));
            body.addView(b);
        }
        body.addView(button("Reload add-ons", this::loadManifests));
    }

    /**
     * First checks a loaded manifest for a "subtitles" resource, given as a string or a named
     * object. Failing that, it accepts any entry whose name, or URL when there is no name,
     * contains "sub" in any letter case.
     */
    boolean isSubtitleAddon(JSONObject entry) {
        for (Addon addon : addons) {
            if (addon.url.equals(entry.optString("url"))) {
                JSONArray resources = addon.manifest.optJSONArray("resources");
                for (int i = 0; resources != null && i < resources.length(); i++) {
                    Object item = resources.opt(i);
                    if ("subtitles".equals(item) || item instanceof JSONObject && "subtitles".equals(((JSONObject) item).optString("name"))) {
                        return true;
                    }
                }
            }
        }
        return entry.optString("name", entry.optString("url")).toLowerCase(Locale.ROOT).contains("sub");
    }

    void addDialog() {
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint("https://…/manifest.json");
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add Stremio manifest").setView(edit)
                .setNegativeButton("Cancel", null).setPositiveButton("Add", null).create();
        // The positive button's listener is replaced once the dialog is shown, so invalid input
        // keeps the dialog open instead of closing it.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String u = edit.getText().toString().trim().replace("stremio://", "https://");
            if (!PluginPlaybackActivity.web(u) || !u.endsWith("/manifest.json")) {
                edit.setError("Enter a complete manifest URL");
                return;
            }
            // Duplicates are found by exact string match on the URL after trimming and rewriting.
            for (int i = 0; i < saved.length(); i++) {
                if (saved.optJSONObject(i) != null && u.equals(saved.optJSONObject(i).optString("url"))) {
                    edit.setError("Already added");
                    return;
                }
            }
            try {
                // A new entry is enabled, saved and followed by a full manifest reload.
                saved.put(new JSONObject().put("url", u).put("enabled", true)); save(); dialog.dismiss(); loadManifests(); } catch (Exception ignored) {}
        }));
        DialogStyle.show(dialog);
    }

    @Override
    public void onBackPressed() {
        if ("catalog".equals(screen)) {
            try {
                Class.forName("com.cytevan.supreme.NavGate").getMethod("allowHome").invoke(null);
                startActivity(new Intent().setClassName(this, "com.fenvozo.livestore.activities.HomeActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("nav_home", true));
                finish();
            } catch (Exception ignored) {
                startActivity(new Intent(this, StartupPlaylistActivity.class));
                finish();
            }
        } else if ("sources".equals(screen)) {
            generation++;
            sourceBack();
        } else if ("episodes".equals(screen)) {
            load(false);
        } else {
            categories();
            load(false);
        }
    }

    @Override
    protected void onDestroy() {
        lazyPosters.close();
        if (qualityBoard != null)
            qualityBoard.close();
        generation++;
        services.shutdownNow();
        net.shutdownNow();
        checks.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        // VoiceInput gets the first chance at the result and consumes the requests it handles.
        if (VoiceInput.result(this, request, result, data)) return;
        super.onActivityResult(request, result, data);
    }
}
