package com.cytevan.supreme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvozo.livestore.utils.ImageLoaderJava;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * AnimeSlayer screen, built in code. Started from the anime detail screen with the extra
 * "slayerQuery": it searches the site for that text (sub and dub), or shows the /ios home cards
 * when the query is empty. A result opens the title page and lists its episodes; an episode is
 * played through the plugin playback path when its page exposes a video source.
 * The static helpers also serve MovieWorld's offline fallback. All network calls block, so they
 * run on {@link #net}.
 */
public final class AnimeSlayer136 extends Activity {
    static final String HOST = "https://animeslayer.to";
    private static final int LIMIT_MS = 15000, MAX_BYTES = 4_000_000;
    /** A result card: the link's data-href and the inner HTML (poster and title). */
    private static final Pattern CARD = Pattern.compile("<a\\b[^>]*data-href=\"([^\"]+)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    /** Any link on a title page; only paths containing "/episode/" are kept as episodes. */
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*?\\bhref=\"([^\"]+)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    final ExecutorService net = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Bumped on each screen change; background results for an older value are dropped. */
    int generation;
    LinearLayout body;
    TextView heading, status;
    String query = "";
    /** The last search results, so Back from a title page returns to them without a new request. */
    ArrayList<JSONObject> results;
    boolean onTitle;

    // ------------------------------------------------------------------ site access (static)

    /** Body of a successful (2xx) GET through the app's transport; anything else throws. */
    static String get(String url) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Supreme/1");
        headers.put("Accept", "text/html");
        NetworkClients.Reply reply = NetworkClients.request(url, null, headers, LIMIT_MS, MAX_BYTES);
        if (reply.code < 200 || reply.code >= 300) throw new IOException("AnimeSlayer HTTP " + reply.code);
        return reply.text;
    }

    /**
     * Result cards of one site search. No caller gives the search address, so it is the plain form
     * HOST/search?q=&lt;query&gt;, with "&amp;dubbed=1" for the dubbed listing. Each item is
     * {id:"slayer:/title/…", type:"anime", name, poster}.
     */
    static Iterable<JSONObject> searchResults(String query, boolean dubbed) throws Exception {
        String url = HOST + "/search?q=" + URLEncoder.encode(query, "UTF-8") + (dubbed ? "&dubbed=1" : "");
        return cards(get(url));
    }

    /** Cards whose decoded data-href is a /title/ path and that have a name, in page order, once each. */
    private static ArrayList<JSONObject> cards(String html) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Matcher cards = CARD.matcher(html);
        while (cards.find()) {
            String url = decode(cards.group(1), ""), inner = cards.group(2);
            String name = text(match(inner, "<h3[^>]*>(.*?)</h3>"));
            if (name.isEmpty()) name = text(match(inner, "<img[^>]*alt=\"([^\"]*)\""));
            if (name.isEmpty() || !url.startsWith("/title/") || !seen.add(url)) continue;
            out.add(new JSONObject().put("id", "slayer:" + url).put("type", "anime").put("name", name)
                    .put("poster", posterUrl(match(inner, "<img[^>]*src=\"([^\"]+)\""))));
        }
        return out;
    }

    /**
     * Decodes an attribute value: HTML entities first, then %-escapes ("+" is kept, as in a path).
     * The second argument is blank at its only call site (MovieWorld) and is not used here.
     */
    static String decode(String value, String second) {
        if (value == null) return "";
        String plain = entities(value).trim();
        try {
            return URLDecoder.decode(plain.replace("+", "%2B"), "UTF-8");
        } catch (Exception malformed) {
            return plain;
        }
    }

    /** First capture group of the first match (dot matches newlines), or "" when none. */
    static String match(String html, String regex) {
        if (html == null || regex == null) return "";
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        if (!m.find() || m.groupCount() < 1 || m.group(1) == null) return "";
        return m.group(1);
    }

    /** Plain text of an HTML fragment: tags dropped, entities decoded, whitespace collapsed. */
    static String text(String html) {
        if (html == null) return "";
        String plain = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        return entities(plain).replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    /** Absolute URL on the site's host: "//x" gets https:, "/x" and "x" get HOST; "" stays "". */
    static String posterUrl(String src) {
        String url = src == null ? "" : entities(src).trim();
        if (url.isEmpty() || url.startsWith("https://") || url.startsWith("http://")) return url;
        if (url.startsWith("//")) return "https:" + url;
        return HOST + (url.startsWith("/") ? "" : "/") + url;
    }

    private static String entities(String value) {
        Matcher m = ENTITY.matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1), replaced;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) replaced = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                else if (name.startsWith("#")) replaced = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                else switch (name) {
                    case "amp": replaced = "&"; break;
                    case "quot": replaced = "\""; break;
                    case "apos": replaced = "'"; break;
                    case "lt": replaced = "<"; break;
                    case "gt": replaced = ">"; break;
                    case "nbsp": replaced = "\u00a0"; break;
                    default: replaced = m.group(); break;
                }
            } catch (RuntimeException bad) {
                replaced = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replaced));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ------------------------------------------------------------------ screen

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        String extra = getIntent().getStringExtra("slayerQuery");
        query = extra == null ? "" : extra.trim();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(10), dp(18), dp(8));
        page.setBackground(ThemeKit.background(this));
        setContentView(page);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(PluginUi.button(this, "‹ Back", this::onBackPressed), new LinearLayout.LayoutParams(dp(80), dp(38)));
        heading = PluginUi.label(this, "AnimeSlayer", 24);
        heading.setMaxLines(1);
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(top);
        status = PluginUi.label(this, "", 12);
        status.setPadding(dp(8), 0, dp(8), 0);
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        search();
    }

    @Override
    protected void onDestroy() {
        generation++;
        net.shutdownNow();
        super.onDestroy();
    }

    /** From a title page Back returns to the results; from the results it closes the screen. */
    @Override
    public void onBackPressed() {
        if (onTitle && results != null) showResults(results);
        else super.onBackPressed();
    }

    int dp(float value) {
        return PluginUi.dp(this, value);
    }

    boolean alive(int g) {
        return g == generation && !isFinishing() && !isDestroyed();
    }

    /** Sub and dub searches merged (24 titles at most), or the home cards when there is no query. */
    void search() {
        final int g = ++generation;
        onTitle = false;
        heading.setText(query.isEmpty() ? "AnimeSlayer" : "AnimeSlayer · " + query);
        body.removeAllViews();
        status.setText(query.isEmpty() ? "Loading AnimeSlayer…" : "Searching AnimeSlayer for “" + query + "”…");
        final String wanted = query;
        net.execute(() -> {
            ArrayList<JSONObject> out = new ArrayList<>();
            String error = null;
            try {
                if (wanted.isEmpty()) {
                    out.addAll(cards(get(HOST + "/ios")));
                } else {
                    HashSet<String> seen = new HashSet<>();
                    for (boolean dubbed : new boolean[]{false, true}) for (JSONObject item : searchResults(wanted, dubbed))
                        if (seen.add(item.optString("id")) && out.size() < 24) out.add(item);
                }
            } catch (Exception failure) {
                error = "AnimeSlayer is unavailable. Check the connection and try again.";
            }
            final String failed = error;
            ui.post(() -> {
                if (!alive(g)) return;
                if (failed != null) {
                    status.setText(failed);
                    body.addView(PluginUi.button(this, "Retry", this::search), new LinearLayout.LayoutParams(dp(160), dp(40)));
                    return;
                }
                results = out;
                showResults(out);
            });
        });
    }

    /** Poster cards, six to a row; each opens its title page. */
    void showResults(ArrayList<JSONObject> found) {
        ++generation;
        onTitle = false;
        heading.setText(query.isEmpty() ? "AnimeSlayer" : "AnimeSlayer · " + query);
        body.removeAllViews();
        status.setText(found.isEmpty() ? "No AnimeSlayer titles found." : "Choose a title");
        int per = 6, width = (getResources().getDisplayMetrics().widthPixels - dp(36)) / per;
        LinearLayout row = null;
        View first = null;
        for (int i = 0; i < found.size(); i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                body.addView(row);
            }
            final JSONObject item = found.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            ThemeKit.style(card, 0);
            card.setPadding(dp(4), dp(4), dp(4), dp(4));
            card.setContentDescription(item.optString("name"));
            card.setOnClickListener(v -> openTitle(item));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(-1, dp(145)));
            TextView name = PluginUi.label(this, item.optString("name", "Anime"), 12);
            name.setMaxLines(2);
            card.addView(name, new LinearLayout.LayoutParams(-1, dp(42)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - dp(8), dp(199));
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, params);
            String poster = item.optString("poster");
            if (PluginPlaybackActivity.web(poster)) ImageLoaderJava.imageLoaderUrlWithPlaceHolder(this, image, poster, 0);
            if (first == null) first = card;
        }
        if (found.isEmpty()) body.addView(PluginUi.button(this, "Retry", this::search), new LinearLayout.LayoutParams(dp(160), dp(40)));
        if (first != null) first.requestFocus();
    }

    /** Loads the title page and lists the links whose path contains "/episode/", in page order. */
    void openTitle(final JSONObject item) {
        final int g = ++generation;
        onTitle = true;
        final String name = item.optString("name", "Anime"), path = item.optString("id").replaceFirst("^slayer:", "");
        heading.setText(name);
        body.removeAllViews();
        status.setText("Loading episodes…");
        net.execute(() -> {
            ArrayList<String[]> episodes = new ArrayList<>();
            String error = null;
            try {
                Matcher links = LINK.matcher(get(posterUrl(path)));
                HashSet<String> seen = new HashSet<>();
                while (links.find()) {
                    String href = decode(links.group(1), ""), label = text(links.group(2));
                    if (href.contains("/episode/") && seen.add(href)) episodes.add(new String[]{posterUrl(href), label.isEmpty() ? "Episode " + (episodes.size() + 1) : label});
                }
            } catch (Exception failure) {
                error = "Could not load this title from AnimeSlayer.";
            }
            final String failed = error;
            ui.post(() -> {
                if (!alive(g)) return;
                if (failed != null) {
                    status.setText(failed);
                    body.addView(PluginUi.button(this, "Retry", () -> openTitle(item)), new LinearLayout.LayoutParams(dp(160), dp(40)));
                    return;
                }
                status.setText(episodes.isEmpty() ? "This title lists no episodes yet." : "Choose an episode");
                View first = null;
                for (String[] episode : episodes) {
                    View button = PluginUi.button(this, episode[1], () -> openEpisode(name, episode[0], episode[1]));
                    body.addView(button, new LinearLayout.LayoutParams(-1, dp(44)));
                    if (first == null) first = button;
                }
                if (first != null) first.requestFocus();
            });
        });
    }

    /**
     * Reads the episode page for a &lt;source&gt; or &lt;video&gt; src and plays it through the
     * plugin playback path (the same one the source boards use). A page without one only says so.
     */
    void openEpisode(final String title, final String pageUrl, final String episode) {
        final int g = generation;
        status.setText("Opening " + episode + "…");
        net.execute(() -> {
            String source = "", error = null;
            try {
                String html = get(pageUrl);
                source = match(html, "<source\\b[^>]*\\bsrc=\"([^\"]+)\"");
                if (source.isEmpty()) source = match(html, "<video\\b[^>]*\\bsrc=\"([^\"]+)\"");
                if (!source.isEmpty()) source = posterUrl(source);
            } catch (Exception failure) {
                error = "Could not load " + episode + ".";
            }
            final String url = source, failed = error;
            ui.post(() -> {
                if (!alive(g)) return;
                if (failed != null) {
                    status.setText(failed);
                    return;
                }
                if (!PluginPlaybackActivity.web(url)) {
                    status.setText(episode + " has no playable source on AnimeSlayer.");
                    return;
                }
                try {
                    String name = title + " · " + episode;
                    JSONObject meta = new JSONObject().put("id", "slayer:" + Uri.parse(pageUrl).getPath()).put("type", "anime").put("name", name);
                    PluginSource best = new PluginSource("AnimeSlayer", new JSONObject().put("url", url).put("name", "AnimeSlayer").put("title", name));
                    status.setText("Choose an episode");
                    PluginPlaybackActivity.open(this, meta, best, new ArrayList<>(Collections.singletonList(best)));
                } catch (Exception failure) {
                    status.setText("Could not start playback.");
                }
            });
        });
    }
}
