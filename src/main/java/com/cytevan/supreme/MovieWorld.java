/*
 * Builds a discovery screen of horizontally scrolling poster shelves, one per content kind,
 * narrowed by type, genre, year and a search query. The filter buttons set the fields filter,
 * genre and year and then call load. load clears the body, adds one shelf per kind and fetches
 * each shelf on the activity's background executor. Movie and series shelves come from ranked
 * addon catalogues; anime comes from a separate network query, with a cached scraped fallback.
 * Results are posted back to the UI thread and drawn as tiles, and linkRows rewires D-pad focus
 * across all finished shelves each time one completes.
 */
package com.cytevan.supreme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovieWorld {
    final StremioActivity a;
    /**
     * Current selection; "all" and "All" mean no filtering. load copies these into finals, so
     * changing them mid-load does not affect fetches already running.
     */
    String filter = "all", query = "", genre = "All", year = "All";
    /**
     * Each type button's tag holds its filter value, so refreshFilters can compare it with filter.
     */
    final ArrayList<Button> types = new ArrayList<>();
    Button genreButton, yearButton;
    /**
     * One slot per section, in load order. A slot stays null until that shelf's fetch has been
     * rendered, and linkRows skips null slots.
     */
    final ArrayList<ArrayList<View>> shelves = new ArrayList<>();

    /**
     * Pairs an addon with one of its catalogue entries and a ranking score, so catalogue can try
     * the best-ranked catalogues first.
     */
    static class Candidate {
        StremioActivity.Addon addon; JSONObject catalog; int score;
        Candidate(StremioActivity.Addon a, JSONObject c, int s){ addon=a; catalog=c; score=s; }
    }

    MovieWorld(StremioActivity activity){ a = activity; }

    /**
     * Each type button sets filter, recolours the buttons and reloads. The refreshFilters call at
     * the end highlights the initial "all" button before anything is clicked.
     */
    View filters(){
        HorizontalScrollView out = new HorizontalScrollView(a);
        out.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        String[] labels = {"All", "Movies", "Series", "Anime"}, values = {"all", "movie", "series", "anime"};
        for (int i = 0; i < labels.length; i++) {
            String value = values[i]; Button b = a.button(labels[i], () -> { filter = value; refreshFilters(); load(); });
            b.setTag(value); types.add(b); b.setTextSize(12); b.setPadding(a.dp(5), 0, a.dp(5), 0); add(row, b, 64);
        }
        genreButton = a.button("Genre: All", () -> chooseGenre()); genreButton.setTextSize(12); add(row, genreButton, 112);
        yearButton = a.button("Year: All", () -> chooseYear()); yearButton.setTextSize(12); add(row, yearButton, 100);
        out.addView(row); refreshFilters(); return out;
    }
    /**
     * Fixed width in dp, 34dp high, with a 6dp gap to the next button.
     */
    void add(LinearLayout row, View v, int width){ LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(a.dp(width), a.dp(34)); p.rightMargin = a.dp(6); row.addView(v, p); }
    /**
     * Only the button whose tag equals filter gets the accent colour; all others are white.
     */
    void refreshFilters(){ for (Button b : types) b.setTextColor(filter.equals(String.valueOf(b.getTag())) ? 0xff55e7ff : 0xffffffff); }
    /**
     * The chosen label becomes genre and load runs again. Picking "All" turns off genre filtering
     * in both catalogue and matches.
     */
    void chooseGenre(){ String[] items = {"All","Action","Adventure","Animation","Comedy","Drama","Fantasy","Horror","Mystery","Romance","","Thriller"}; DialogStyle.builder(new AlertDialog.Builder(a).setTitle("Genre").setItems(items, (d,w) -> { genre = items[w]; genreButton.setText("Genre: " + genre); load(); }).setNegativeButton("Cancel", null)); }
    /**
     * Index 0 is "All", and the remaining 31 entries count down from the current year Y: Y, Y-1, …
     * Y-30.
     */
    void chooseYear(){ int y = Calendar.getInstance().get(Calendar.YEAR); String[] years = new String[32]; years[0] = "All"; for (int i = 1; i < years.length; i++) years[i] = String.valueOf(y - i + 1); DialogStyle.builder(new AlertDialog.Builder(a).setTitle("Release year").setItems(years, (d,w) -> { year = years[w]; yearButton.setText("Year: " + year); load(); }).setNegativeButton("Cancel", null)); }

    /**
     * Each call increments a.generation and captures the new value. Every background task and UI
     * post checks a.alive(generation), so results from an earlier load are not drawn into the new
     * screen.
     */
    void load(){
        a.detachSources(); if (a.discoveryToolbar != null) a.discoveryToolbar.setVisibility(View.VISIBLE); a.status.setVisibility(View.GONE); a.screen = "catalog"; a.selectedMeta = null; final int generation = ++a.generation; a.body.removeAllViews();
        a.status.setText(query.isEmpty() ? "Discover movies, series and anime" : "Search: " + query);
        // The background threads work on this copy of the addon list rather than on the live one.
        final String searchQuery = query, activeGenre = genre, activeYear = year; final ArrayList<StremioActivity.Addon> snapshot = new ArrayList<>(a.addons);
        // "all" expands to the kinds returned by AppConfig.catalogKinds; any other filter gives a
        // single section.
        final String[] sections = filter.equals("all") ? AppConfig.catalogKinds(a) : new String[]{filter};
        // Counts shelves that have finished. It is only incremented inside UI posts, and the
        // summary status is written when it reaches sections.length.
        final AtomicInteger remaining = new AtomicInteger();
        // Pre-filled with nulls so that shelves.set(shelfIndex) works in whatever order the
        // fetches finish.
        shelves.clear(); for (int i = 0; i < sections.length; i++) shelves.add(null);
        // Until some shelf has tiles, moving down from the search field stays on it; linkRows
        // later points it at the first tile.
        a.search.setNextFocusDownId(a.search.getId());
        for (int s = 0; s < sections.length; s++) {
            final String kind = sections[s]; final int shelfIndex = s; LinearLayout shelf = new LinearLayout(a); shelf.setOrientation(LinearLayout.VERTICAL);
            a.body.addView(shelf, new LinearLayout.LayoutParams(-1, -2));
            // Any kind other than movie or series gets the anime label.
            String label = kind.equals("movie") ? "Trending Movies" : kind.equals("series") ? "Trending Series" : "Most Popular Anime";
            if (!searchQuery.isEmpty()) label = kind.equals("movie") ? "Movies" : kind.equals("series") ? "Series" : "Anime";
            TextView title = a.label(label, 16); title.setPadding(a.dp(8),0,a.dp(8),0); shelf.addView(title, new LinearLayout.LayoutParams(-1,a.dp(24)));
            TextView loading = a.label("Loading…", 13); shelf.addView(loading);
            a.services.execute(() -> {
                if (!a.alive(generation)) return;
                ArrayList<JSONObject> found; String failure;
                // An exception from either source becomes an empty list plus a message, which
                // render shows together with a retry button.
                try { found = kind.equals("anime") ? anime(searchQuery, activeGenre, activeYear) : catalogue(snapshot, kind, searchQuery, activeGenre, activeYear); failure = null; }
                catch (Exception ignored) { found = new ArrayList<>(); failure = "Catalogue unavailable. Try again later."; }
                ArrayList<JSONObject> resolved = found; String message = failure;
                a.ui.post(() -> {
                    if (!a.alive(generation)) return;
                    // A first result flagged _animeFallback means the list came from
                    // animeFallback, so the shelf title is changed to match.
                    if (!resolved.isEmpty() && resolved.get(0).optBoolean("_animeFallback")) title.setText("Anime · AnimeSlayer");
                    shelf.removeView(loading);
                    shelves.set(shelfIndex, render(shelf, resolved, generation, message));
                    linkRows();
                    if (remaining.incrementAndGet() == sections.length)
                        a.status.setText((searchQuery.isEmpty() ? ThemeKit.movieBox(a) : "Search results") + "" + (activeGenre.equals("All") ? "All genres" : activeGenre) + "" + (activeYear.equals("All") ? "All years" : activeYear));
                });
            });
        }
    }

    /**
     * A catalogue is usable unless it has a required extra that cannot be supplied, and the only
     * one that can be supplied is "search" during a search. For example, a required genre extra
     * always gives false, while a required search extra gives true only while searching. A missing
     * extra array gives true.
     */
    static boolean requiredSupported(JSONObject catalog, boolean searching){
        JSONArray extra = catalog.optJSONArray("extra");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            JSONObject option = extra.optJSONObject(i);
            if (option == null || !option.optBoolean("isRequired")) continue;
            if (!searching || !"search".equals(option.optString("name"))) return false;
        }
        return true;
    }
    /**
     * Gathers matching catalogues as candidates, ranks them, then fetches them in order. It stops
     * at the first candidate that contributes any item, and gives up after four attempts.
     */
    ArrayList<JSONObject> catalogue(ArrayList<StremioActivity.Addon> installed, String kind, String query, String genre, String year) throws Exception {
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (StremioActivity.Addon addon : installed) {
            if (!AppConfig.allows(addon, kind, false)) continue;
            JSONArray catalogs = addon.manifest.optJSONArray("catalogs");
            for (int i = 0; catalogs != null && i < catalogs.length(); i++) {
                JSONObject catalog = catalogs.optJSONObject(i);
                if (catalog == null || !kind.equals(catalog.optString("type")) || !requiredSupported(catalog, !query.isEmpty())) continue;
                // During a search, the catalogue must also declare search support.
                if (!query.isEmpty() && !StremioActivity.extra(catalog, "search")) continue;
                String name = (catalog.optString("name") + " " + catalog.optString("")).toLowerCase(Locale.ROOT);
                // The first matching word decides the score. For example, "Top Rated" scores 70,
                // or 82 when the addon name contains the fixed string, which is still below a
                // plain "Trending" at 100. "Top Popular" scores 80, because popular is checked
                // first.
                int score = name.contains("trending") ? 100 : name.contains("popular") ? 80 : name.contains("top") ? 70 : 20;
                if (addon.name.toLowerCase(Locale.ROOT).contains("cinemeta")) score += 12;
                candidates.add(new Candidate(addon, catalog, score));
            }
        }
        // Sorts by descending score. Collections.sort is stable, so equal scores keep addon and
        // manifest order.
        Collections.sort(candidates, (one, two) -> Integer.compare(two.score, one.score));
        ArrayList<JSONObject> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        Exception failure = null; int used = 0; boolean parsed = false;
        for (Candidate candidate : candidates) {
            // used counts attempts, failed ones included, so the fifth and later candidates are
            // never fetched.
            if (used++ >= 4) break;
            try {
                // Search and genre are sent in the URL path, genre only when the catalogue
                // declares a genre extra. Year is never sent and is always filtered locally by
                // matches.
                String extras = query.isEmpty() ? "" : "search=" + StremioActivity.enc(query);
                if (!genre.equals("All") && StremioActivity.extra(candidate.catalog, "genre")) extras += (extras.isEmpty() ? "" : "&") + "genre=" + StremioActivity.enc(genre);
                // parsed turns true after the first fetch that succeeds, even one that returns no
                // metas.
                JSONArray metas = StremioActivity.fetch(candidate.addon.base + "/catalog/" + StremioActivity.enc(kind) + "/" + StremioActivity.enc(candidate.catalog.optString("")) + (extras.isEmpty() ? "" : "/" + extras) + ".json").optJSONArray("metas"); parsed = true;
                // Collection stops at 24 items in total.
                for (int i = 0; metas != null && i < metas.length() && out.size() < 24; i++) {
                    JSONObject item = metas.optJSONObject(i); if (item == null || item.optString("").isEmpty()) continue;
                    // When the catalogue filtered by genre itself, items with no genres field are
                    // let through as "All" instead of being dropped by matches. Items that do list
                    // genres are still checked.
                    String matchGenre = genre; if (StremioActivity.extra(candidate.catalog, "genre")) matchGenre = item.optString("genres").isEmpty() ? "All" : genre;
                    // seen removes duplicates across candidates. type and _addon are stamped onto
                    // each item so later screens know its kind and source addon.
                    if (!matches(item, matchGenre, year)) continue; if (seen.add(item.optString(""))) { item.put("type", kind); item.put("_addon", candidate.addon.url); out.add(item); }
                }
                // Lower-ranked catalogues are only tried when the higher ones gave nothing or
                // failed.
                if (!out.isEmpty()) break;
            } catch (Exception error) { failure = error; }
        }
        // Throws only when nothing was collected, some fetch failed and no fetch succeeded. A
        // successful but empty fetch returns an empty list, which render shows as "No matching
        // titles".
        if (out.isEmpty() && failure != null && !parsed) throw failure; return out;
    }
    boolean matches(JSONObject meta, String genre, String year){
        // The year is matched as a string prefix of year, else releaseInfo, else released. So a
        // range starting with the chosen year passes, but one that only contains it later does
        // not.
        if (!year.equals("All")) { String value = meta.optString("year", meta.optString("releaseInfo", meta.optString("released", ""))); if (!value.startsWith(year)) return false; }
        // Case-insensitive substring test on the genres text. Metas with no genre information fail
        // whenever a genre is chosen.
        if (!genre.equals("All")) { String genres = meta.optString("genres", meta.optString("genre", "")); if (genres.isEmpty()) return false; if (!genres.toLowerCase(Locale.ROOT).contains(genre.toLowerCase(Locale.ROOT))) return false; }
        return true;
    }
    /**
     * Maps each returned media entry to a meta-like object. On a network or parse error it falls
     * back to animeFallback only when no genre or year filter is set, since the fallback cannot
     * apply either.
     */
    ArrayList<JSONObject> anime(String query, String genre, String year) throws Exception {
        JSONArray data;
        try {
            data = MovieWorldNetwork.anime(a, query, genre, year).getJSONObject("data").getJSONObject("Page")
                .optJSONArray("media");
        } catch (Exception error) {
            if (genre.equals("All") && year.equals("All")) return animeFallback(query);
            throw error;
        }
        ArrayList<JSONObject> out = new ArrayList<>();
        // name prefers the English title and falls back to romaji when that is empty or the
        // literal "null". averageScore is divided by 10, so 85 becomes 8.5, which fits the 0–10
        // range the badge accepts. _animeQuery carries the romaji title and routes tile clicks to
        // AnimeProviders.
        for (int i = 0; data != null && i < data.length(); i++) { JSONObject media = data.optJSONObject(i); if (media == null) continue; JSONObject title = media.optJSONObject("title"), cover = media.optJSONObject("coverImage"), startDate = media.optJSONObject("startDate"); String romaji = title == null ? "" : title.optString("romaji"), name = title == null ? romaji : title.optString("english"); if (name.isEmpty() || name.equals("null")) name = romaji; out.add(new JSONObject().put("", "anilist:" + media.optInt("")).put("type", "anime").put("name", name).put("imdbRating", media.optInt("averageScore", 0) / 10.0).put("_animeQuery", romaji).put("year", startDate == null ? "" : startDate.optString("year", "")).put("genres", media.optJSONArray("genres")).put("poster", cover == null ? "" : cover.optString("large"))); }
        return out;
    }

    /**
     * Results are cached in shared preferences and reused for five minutes. After a fetch that
     * fails, any cached copy is returned regardless of its age.
     */
    ArrayList<JSONObject> animeFallback(String query) throws Exception {
        SharedPreferences cache = a.getSharedPreferences("supreme_anime_fallback", Context.MODE_PRIVATE);
        // nameUUIDFromBytes is deterministic, so the same query always maps to the same key,
        // including the empty query.
        String key = UUID.nameUUIDFromBytes(query.getBytes("UTF-8")).toString();
        String cached = cache.getString(key, null);
        long cachedAt = cache.getLong(key + "_time", 0);
        ArrayList<JSONObject> out = new ArrayList<>();
        // 5 * 60_000 ms is 300,000 ms, that is five minutes.
        if (cached != null && System.currentTimeMillis() - cachedAt < 5 * 60_000L) {
            JSONArray array = new JSONArray(cached);
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
            return out;
        }
        try {
        if (!query.isEmpty()) {
            // Non-dubbed results come first, then dubbed ones while fewer than 24 are held. Titles
            // appearing in both passes are not merged.
            for (boolean dubbed : new boolean[]{false, true}) if (out.size() < 24) for (JSONObject result : AnimeSlayer136.searchResults(query, dubbed)) {
                result.put("_animeQuery", result.optString("name")).put("_animeFallback", true);
                out.add(result); if (out.size() >= 24) break;
            }
        } else {
            String html = AnimeSlayer136.get("https://animeslayer.to/ios");
            // Group 1 is each anchor's data-href and group 2 its inner markup. DOTALL lets the
            // inner markup span several lines.
            Matcher cards = Pattern.compile("<a\\b[^>]*data-href=\"([^\"]+)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
            HashSet<String> seen = new HashSet<>();
            while (cards.find() && out.size() < 24) {
                String url = AnimeSlayer136.decode(cards.group(1), ""), body = cards.group(2);
                String name = AnimeSlayer136.text(AnimeSlayer136.match(body, "")); String image = AnimeSlayer136.match(body, "<img[^>]*src=\"([^\"]+)\"");
                // Keeps only named cards whose decoded URL starts with /title/, each URL once.
                if (!name.isEmpty() && url.startsWith("/title/") && seen.add(url)) out.add(new JSONObject().put("", "slayer:" + url)
                    .put("name", name).put("poster", AnimeSlayer136.posterUrl(image)).put("_animeQuery", name)
                    .put("_animeFallback", true));
            }
        }
        JSONArray store = new JSONArray(); for (JSONObject item : out) store.put(item);
        // Every query stores two entries, its value and its _time, so the clear at more than 48
        // entries keeps the file at roughly two dozen queries. Empty results are never cached.
        if (!out.isEmpty()) { SharedPreferences.Editor editor = cache.edit(); if (cache.getAll().size() > 48) editor.clear();
            editor.putString(key, store.toString()).putLong(key + "_time", System.currentTimeMillis()).apply(); }
        return out;
        } catch (Exception error) {
            // Without a cached copy the error propagates to load, which shows the failure message.
            if (cached == null) throw error;
            JSONArray array = new JSONArray(cached);
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
            return out;
        }
    }

    /**
     * Uses the scroll parent's height, or the screen height minus 100dp before layout. It
     * subtracts 56dp, halves the result and clamps it to 90–240dp. For example, 700dp gives
     * (700-56)/2 = 322, clamped to 240dp, and 200dp gives 72, raised to 90dp.
     */
    int posterHeight(){
        int h = ((View)a.body.getParent()).getHeight();
        if (h <= 0) h = a.getResources().getDisplayMetrics().heightPixels - a.dp(100);
        // Fit two rows into the available height.
        return Math.max(a.dp(90), Math.min(a.dp(240), (h - a.dp(56)) / 2));
    }
    /**
     * Returns the created tiles for focus linking. An empty result adds only a message, plus a
     * retry button when error is set, and returns an empty list.
     */
    ArrayList<View> render(LinearLayout shelf, ArrayList<JSONObject> found, int generation, String error){
        ArrayList<View> entries = new ArrayList<>();
        if (found.isEmpty()) { shelf.addView(a.label(error == null ? "No matching titles. Change filters or search." : error, 13), new LinearLayout.LayoutParams(-1,a.dp(60))); if (error != null) shelf.addView(a.button("Retry catalogue", () -> load()), new LinearLayout.LayoutParams(a.dp(160), a.dp(40))); return entries; }
        HorizontalScrollView scroll = new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(a);
        for (JSONObject item : found) {
            // generateViewId gives each tile its own id, which the id-based focus links in
            // linkRows require.
            FrameLayout tile = new FrameLayout(a); tile.setContentDescription(item.optString("name")); tile.setId(View.generateViewId()); entries.add(tile); ThemeKit.style(tile, 0); tile.setPadding(0,0,0,0);
            tile.setClipToOutline(true);
            // Focus ring: an accent border drawn over the tile while it has focus.
            StateListDrawable ring = new StateListDrawable();
            GradientDrawable border = new GradientDrawable();
            border.setColor(0);
            border.setCornerRadius(a.dp(12));
            border.setStroke(a.dp(3), 0xff53e9ff);
            ring.addState(new int[]{android.R.attr.state_focused}, border);
            ring.addState(new int[]{}, new ColorDrawable(0));
            tile.setForeground(ring);
            // The focused tile is raised and fully opaque; unfocused tiles are slightly faded.
            tile.setOnFocusChangeListener((v, has) -> {
                v.setElevation(a.dp(has ? 8 : 0));
                v.setAlpha(has ? 1f : 0.92f);
            });
            // Items from both anime sources carry _animeQuery and open through AnimeProviders; all
            // others open the details screen.
            tile.setOnClickListener(v -> { if (item.has("_animeQuery")) AnimeProviders.open(a, item); else a.details(item); });
            ImageView poster = new ImageView(a); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); tile.addView(poster, new FrameLayout.LayoutParams(-1,-1));
            TextView title = a.label(item.optString("name"), 11); title.setPadding(a.dp(6), a.dp(13), a.dp(6), a.dp(4)); title.setTextColor(0xffffffff); title.setMaxLines(2); title.setGravity(Gravity.BOTTOM); title.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0,0xf209101b})); tile.addView(title, new FrameLayout.LayoutParams(-1,a.dp(45),Gravity.BOTTOM));
            // imdbRating is preferred over rating, and the badge appears only for values above 0
            // and at most 10.
            double rating = item.optDouble("imdbRating", item.optDouble("rating", 0)); if (rating > 0 && rating <= 10) { TextView badge = a.label("" + String.format(Locale.US, "", rating), 10); badge.setTextColor(0xff132033); badge.setTypeface(null, Typeface.BOLD); badge.setPadding(a.dp(5), a.dp(3), a.dp(5), a.dp(3)); GradientDrawable b = new GradientDrawable(); b.setColor(0xffffd16a); b.setCornerRadius(a.dp(6)); badge.setBackground(b); FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); bp.setMargins(a.dp(4),a.dp(4),a.dp(4),0); tile.addView(badge, bp); }
            // Tile width is 0.68 of the poster height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(posterHeight() * 0.68f), posterHeight()); params.rightMargin = a.dp(8); row.addView(tile, params);
            // The current generation is passed along with the poster URL.
            a.poster(poster, item.optString("poster"), generation);
        }
        scroll.addView(row); shelf.addView(scroll, new LinearLayout.LayoutParams(-1, posterHeight())); return entries;
    }

    /**
     * Treats the rendered shelves as a grid, ignoring pending or empty ones. Left and right stop
     * at the row ends, up from the first row goes to the search field, and down from the last row
     * stays on the tile. Vertical moves keep the column, clamped to the shorter row: column 5
     * moving to a row of 3 tiles lands on index 2.
     */
    void linkRows(){
        ArrayList<ArrayList<View>> rows = new ArrayList<>();
        for (ArrayList<View> row : shelves) if (row != null && !row.isEmpty()) rows.add(row);
        if (!rows.isEmpty()) a.search.setNextFocusDownId(rows.get(0).get(0).getId());
        for (int r = 0; r < rows.size(); r++) {
            ArrayList<View> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                View view = row.get(c);
                view.setNextFocusLeftId(row.get(Math.max(0, c - 1)).getId());
                view.setNextFocusRightId(row.get(Math.min(row.size() - 1, c + 1)).getId());
                view.setNextFocusUpId(r == 0 ? a.search.getId() : rows.get(r - 1).get(Math.min(c, rows.get(r - 1).size() - 1)).getId());
                view.setNextFocusDownId(r == rows.size() - 1 ? view.getId() : rows.get(r + 1).get(Math.min(c, rows.get(r + 1).size() - 1)).getId());
            }
        }
    }
}
