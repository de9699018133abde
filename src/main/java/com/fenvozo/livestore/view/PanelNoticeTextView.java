/*
 * A TextView that fills itself with a notice title, notice content or playlist banner fetched from
 * a remote JSON endpoint, chosen by its view id. The fetched values live in static fields shared
 * by every instance. Each instance registers weakly in VIEWS and starts loadOnce, which runs one
 * background fetch at a time. After each fetch, a main-thread pass applies the cache to every live
 * registered view. Each view also re-checks after 750 ms, 2 s, 5 s and 10 s, applying cached text
 * or retrying the fetch.
 */
package com.fenvozo.livestore.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvozo.livestore.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanelNoticeTextView extends TextView {
    /**
     * Only views with one of these three ids ever have their text changed. Views with any other id
     * still trigger the fetch.
     */
    private static final int ID_NOTI_TITLE = R.id.notiTitle;
    private static final int ID_NOTI_CONTENT = R.id.notiContent;
    private static final int ID_PLAYLIST_BANNER = com.cytevan.migrationlab.R.id.txt_playlist_banner;

    /**
     * Holds weak references, so registered views can still be collected. Dead entries are pruned
     * on the main thread after each fetch, and access is synchronized on the list itself.
     */
    private static final List<WeakReference<PanelNoticeTextView>> VIEWS = new ArrayList<>();
    /**
     * Set while a fetch thread runs, so overlapping calls return without starting another request.
     */
    private static volatile boolean loading = false;
    /**
     * These cached values start empty and are only overwritten by non-blank fetched values. A
     * reply missing a key therefore keeps the earlier value.
     */
    private static String noticeTitle = "";
    private static String noticeContent = "";
    private static String playlistBanner = "";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public PanelNoticeTextView(Context context) {
        super(context);
        init();
    }

    public PanelNoticeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelNoticeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        synchronized (VIEWS) {
            VIEWS.add(new WeakReference<>(this));
        }
        // Blanks any layout-supplied text first, so nothing shows for these ids until fetched text
        // arrives.
        clearWrongSourceText();
        loadOnce();
        reapplyLater(750);
        reapplyLater(2000);
        reapplyLater(5000);
        reapplyLater(10000);
    }

    private void reapplyLater(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A cached banner alone does not count. With only a banner cached, this takes the
                // else branch and fetches again.
                if (noticeTitle.length() > 0 || noticeContent.length() > 0) {
                    applyCached();
                } else {
                    clearWrongSourceText();
                    loadOnce();
                }
            }
        }, delay);
    }

    private void clearWrongSourceText() {
        if (getId() == ID_NOTI_TITLE || getId() == ID_NOTI_CONTENT || getId() == ID_PLAYLIST_BANNER) {
            setText("");
        }
    }

    private static String endpoint() {
        return "https://notice-panel.example/api/settings.php?status=1";
    }

    private static void loadOnce() {
        // The flag is set before the thread starts, so calls made during a fetch return here.
        if (loading) return;
        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here is caught below: a network error, an HTTP error status, or
                    // JSON that does not parse. The old cached values stay, and the main-thread
                    // pass still runs.
                    JSONObject root = parseRoot(read(endpoint()));
                    String newTitle = pick(root, "note_title", "noti_title", "notification_title", "title");
                    String newContent = pick(root, "note_content", "noti_content", "notification_content", "message", "content", "description");
                    String newBanner = pick(root, "playlist_banner", "banner", "login_banner");

                    if (newTitle.length() > 0) noticeTitle = newTitle;
                    if (newContent.length() > 0) noticeContent = newContent;
                    if (newBanner.length() > 0) playlistBanner = newBanner;
                } catch (Throwable ignored) {
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (VIEWS) {
                            // The loop walks backwards, so remove(i) only shifts entries that have
                            // already been visited.
                            for (int i = VIEWS.size() - 1; i >= 0; i--) {
                                PanelNoticeTextView v = VIEWS.get(i).get();
                                if (v == null) VIEWS.remove(i);
                                else v.applyCached();
                            }
                        }
                    }
                });

                // The flag is cleared once the main-thread pass is queued, not after it has run.
                loading = false;
            }
        }).start();
    }

    private void applyCached() {
        // Branch order sets the priority. For example, a banner view with playlistBanner empty and
        // noticeTitle set shows the title. A banner view with both set shows the banner.
        if (getId() == ID_NOTI_TITLE && noticeTitle.length() > 0) {
            setText(noticeTitle);
        } else if (getId() == ID_PLAYLIST_BANNER && playlistBanner != null && playlistBanner.length() > 0) {
            setText(playlistBanner);
        } else if (getId() == ID_PLAYLIST_BANNER && noticeTitle.length() > 0) {
            setText(noticeTitle);
        } else if (getId() == ID_NOTI_CONTENT && noticeContent.length() > 0) {
            setText(noticeContent);
        }
    }

    private static String read(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 7 seconds, so one fetch can wait up to about 14 seconds in total.
        con.setConnectTimeout(7000);
        con.setReadTimeout(7000);
        con.setRequestMethod("GET");
        InputStream in = con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        con.disconnect();
        // Lines are concatenated without separators before parsing.
        return sb.toString();
    }

    private static JSONObject parseRoot(String raw) throws Exception {
        // An empty or whitespace-only body reaches new JSONObject("") and throws, which the loader
        // then catches.
        String s = raw == null ? "" : raw.trim();
        if (s.startsWith("[")) {
            JSONArray arr = new JSONArray(s);
            // An empty array gives an empty object. A first element that is not an object gives
            // null, which pick turns into "".
            return arr.length() > 0 ? arr.optJSONObject(0) : new JSONObject();
        }
        JSONObject o = new JSONObject(s);
        // The nested object is chosen in the order settings, data, app_info. If none is present,
        // the top-level object itself is used.
        JSONObject settings = o.optJSONObject("settings");
        if (settings != null) return settings;
        JSONObject data = o.optJSONObject("data");
        if (data != null) return data;
        JSONObject appInfo = o.optJSONObject("app_info");
        if (appInfo != null) return appInfo;
        return o;
    }

    private static String pick(JSONObject o, String... keys) {
        if (o == null) return "";
        for (String key : keys) {
            // Returns the first key whose value is non-blank, trimmed. Keys are tried in the order
            // passed, and "" comes back when none match.
            String value = o.optString(key, "");
            if (value != null && value.trim().length() > 0) return value.trim();
        }
        return "";
    }
}
