package com.cytevan.supreme;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SportsBridge — JS bridge for the sports hub.
 */
public class SportsHubBridge {

  final SportsHubActivity activity;

  public SportsHubBridge(SportsHubActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface public String panelSportsUrl() { return "https://panel.example/api/sports.php"; }

  /** Plain HTTP GET; empty string when nothing was returned. */
  @JavascriptInterface public String httpGet(String url) {
    // JavascriptInterface methods run on a WebView background thread, so this blocking GET does
    // not stall the UI.
    if (url == null) return "";
    String r = GhostHttp.get(url);
    return r == null ? "" : r;
  }

  /** Broadcast channels for a home/away match; empty string when nothing was returned. */
  @JavascriptInterface public String ghostBroadcasts(String home, String away) {
    // Blocks the calling JS thread until the fetch returns. fetchBroadcastsAsync is the
    // non-blocking variant.
    String r = GhostHttp.m3ufyBroadcasts(home, away);
    return r == null ? "" : r;
  }

  /** Background fetch so the hub doesn't block. Reply via __onGhostBroadcasts(...). */
  @JavascriptInterface public void fetchBroadcastsAsync(final String home, final String away) {
    // Starts a new thread on every call, and the reply comes back through FetchDone on the UI
    // thread.
    new Thread(new FetchRun(this, home, away)).start();
  }

  /** Search-and-cast a live channel by query → native channel-picker (full-screen play). */
  @JavascriptInterface public void findChannel(final String query) {
    activity.runOnUiThread(new CastingRunnable(this, query, false));
  }

  /** Open the native casting picker for a query. */
  @JavascriptInterface public void watchLive(final String query) {
    activity.runOnUiThread(new CastingRunnable(this, query, true));
  }

  /** findChannel/watchLive handler (called on UI thread). */
  final void openCasting(String query, boolean alsoWatch) {
    // A null query is searched as empty, which finds nothing and shows the "No casting channels"
    // toast.
    if (query == null) query = "";
    final String q = query;
    // Build the picker list from the live channels matching the query tokens, de-duplicated by
    // stream id (at most 40), so the user can pick which channel to watch.
    final SportsHubActivity act = activity;
    try {
      LinkedHashMap<String, com.fenvozo.livestore.models.EPGChannel> found = new LinkedHashMap<>();
      RealmController rc = RealmController.with();
      String clean = q.trim();
      // A '|'-separated query is split on '|', otherwise on whitespace; each token is searched.
      String[] qWords = clean.contains("|") ? clean.split("\\|") : clean.split("\\s+");
      for (String qw : qWords) {
        if (qw == null) continue;
        String token = qw.trim();
        // Tokens shorter than 3 characters, and the generic words below, are skipped, so "Man City
        // vs Spurs" searches only "City" and "Spurs".
        if (token.length() < 3) continue;
        if (token.equalsIgnoreCase("tv") || token.equalsIgnoreCase("hd") || token.equalsIgnoreCase("uhd") || token.equalsIgnoreCase("vs")) continue;
        io.realm.RealmResults<com.fenvozo.livestore.models.EPGChannel> rr = rc.getLiveChannelsByKey(token, true);
        if (rr == null) continue;
        int rn = rr.size();
        for (int i = 0; i < rn; i++) {
          com.fenvozo.livestore.models.EPGChannel c = rr.get(i);
          if (c == null) continue;
          // skip "team vs team" event rows unless they contain '='
          String disp = c.getName();
          if (disp != null && disp.contains(" vs ") && !disp.contains("=")) continue;
          String sid = c.getStream_id();
          // The first 40 distinct stream ids win across all tokens, and LinkedHashMap keeps them
          // in the order they were found.
          if (sid == null || found.containsKey(sid) || found.size() >= 40) continue;
          found.put(sid, c);
        }
      }
      if (found.isEmpty()) {
        Toast.makeText(act, "No casting channels for " + q, Toast.LENGTH_SHORT).show();
        return;
      }
      int n = found.size();
      CharSequence[] titles = new CharSequence[n];
      final String[] ids = new String[n];
      final String[] catIds = new String[n];
      final String[] names = new String[n];
      int i = 0;
      for (com.fenvozo.livestore.models.EPGChannel ch : found.values()) {
        if (i >= n) break;
        String nm = ch.getName();
        // A null name is titled "Channel" in the list, but names[i] stays null and is passed on as
        // null.
        titles[i] = nm != null ? nm : "Channel";
        ids[i] = ch.getStream_id();
        catIds[i] = ch.getCategory_id();
        names[i] = ch.getName();
        i++;
      }
      AlertDialog.Builder b = new AlertDialog.Builder(act);
      b.setTitle("Casting channels");
      // The dialog's item index selects the same slot in ids, catIds and names.
      b.setItems(titles, new CastClick(this, ids, catIds, names));
      b.setNegativeButton("Close", null);
      DialogStyle.show(b.create());
    } catch (Throwable e) {
      String em = e.getMessage();
      Toast.makeText(act, em != null ? em : "Casting search failed", Toast.LENGTH_SHORT).show();
    }
  }

  /** Query the live channels matching the query. Returns JSON array [{name,streamId,categoryId,icon}]. */
  @JavascriptInterface public String searchLive(String query) {
    String q = query != null ? query : "";
    // Called from the WebView/JS background thread, so we can block waiting for the UI thread. Realm is
    // thread-bound, so the query MUST run on the UI thread -> marshal and wait.
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
      return searchLiveNow(q);
    }
    final String[] out = new String[] { "[]" };
    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
    activity.runOnUiThread(new SearchRun(this, q, out, latch));
    // If the UI thread has not finished within 5 seconds, or the wait is interrupted, the current
    // out[0] is returned, initially "[]".
    try { latch.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    return out[0] != null ? out[0] : "[]";
  }

  /** UI-thread-only scan of the live channels (Realm is thread-bound). */
  final String searchLiveNow(String query) {
    JSONArray arr = new JSONArray();
    String q = query != null ? query : "";
    try {
      RealmController rc = RealmController.with();
      // Union the channels of every '|'-separated token, de-duplicated by stream_id (at most 250).
      LinkedHashMap<String, com.fenvozo.livestore.models.EPGChannel> found = new LinkedHashMap<>();
      // Unlike openCasting, this splits only on '|' and keeps 2-character tokens, so "Sky Sports"
      // stays a single key.
      for (String tok : q.trim().split("\\|")) {
        if (tok == null) continue;
        String key = tok.trim();
        if (key.length() < 2) continue;
        io.realm.RealmResults<com.fenvozo.livestore.models.EPGChannel> rr = rc.getLiveChannelsByKey(key, true);
        if (rr == null) continue;
        int rn = rr.size();
        for (int i = 0; i < rn; i++) {
          com.fenvozo.livestore.models.EPGChannel c = rr.get(i);
          if (c == null) continue;
          // key by STREAM ID (not name): channels sharing a name are all kept.
          String sid = c.getStream_id();
          // At most 250 channels are returned, keeping the first found across tokens.
          if (sid == null || found.containsKey(sid) || found.size() >= 250) continue;
          found.put(sid, c);
        }
      }
      for (com.fenvozo.livestore.models.EPGChannel e : found.values()) {
        JSONObject o = new JSONObject();
        // org.json drops a key whose value is null, so objects can lack name, categoryId or icon.
        o.put("name", e.getName());
        o.put("streamId", e.getStream_id());
        o.put("categoryId", e.getCategory_id());
        o.put("icon", e.getStream_icon());
        arr.put(o);
      }
    } catch (Throwable ignored) {}
    return arr.toString();
  }

  /** Open the native player for a streamId in this app's saved live categories. */
  @JavascriptInterface public void playLive(final String streamId, final String categoryId, final String name) {
    activity.runOnUiThread(new Play(this, streamId, categoryId, name));
  }

  /** playLive handler (called on UI thread). */
  final void playLiveNow(String streamId, String categoryId, String name) {
    // Locate the channel's (category, position) in the saved live categories and open LiveActivity
    // full screen with the stream id. The name only labels the toast when opening fails.
    final SportsHubActivity act = activity;
    try {
      PreferenceHelper prefs = new PreferenceHelper(act);
      java.util.List<com.fenvozo.livestore.models.CategoryModel> cats = LTVApp.live_categories_filter;
      // When the filtered category list is not built yet, getLiveGroupModels is asked to build it.
      // If it is still null, the search is skipped.
      if (cats == null) {
        Constants.getLiveGroupModels(prefs.getSharedPreferenceInvisibleLiveCategories(), act);
        cats = LTVApp.live_categories_filter;
      }
      boolean ism3u = prefs.getSharedPreferenceISM3U();
      int order = prefs.getSharedPreferenceLiveOrder();
      int catPos = -1, chPos = -1;
      // First pass: only the channel's own category (when given); second pass: every category.
      if (cats != null && streamId != null) {
        // Stops as soon as a match sets catPos. With no categoryId, pass 0 already scans every
        // category and pass 1 repeats the scan.
        for (int pass = 0; pass < 2 && catPos < 0; pass++) {
          catLoop:
          for (int ci = 0; ci < cats.size() && catPos < 0; ci++) {
            com.fenvozo.livestore.models.CategoryModel cat = cats.get(ci);
            if (cat == null) continue;
            if (pass == 0 && categoryId != null && categoryId.length() > 0 && !categoryId.equals(cat.getId())) continue;
            io.realm.RealmResults<com.fenvozo.livestore.models.EPGChannel> rr = RealmController.with().getLiveChannelsByCategory(cat, "", ism3u, order);
            if (rr == null) continue;
            for (int i = 0; i < rr.size(); i++) {
              com.fenvozo.livestore.models.EPGChannel c = rr.get(i);
              if (c != null) {
                String sid = c.getStream_id();
                if (sid != null && streamId.equals(sid)) {
                  catPos = ci;
                  chPos = i;
                  // The saved positions are written only when the stream is found.
                  prefs.setSharedPreferenceCategoryPos(ci);
                  prefs.setSharedPreferenceChannelPos(i);
                  break catLoop;
                }
              }
            }
          }
        }
      }
      Intent i = new Intent(act, LiveActivity.class);
      i.putExtra("from_sports_live", true);
      i.putExtra("is_full", true);
      if (streamId != null) i.putExtra("stream_id", streamId);
      if (categoryId != null) i.putExtra("category_id", categoryId);
      // Without a match, LiveActivity gets only stream_id and category_id, with no positions.
      if (catPos >= 0) {
        i.putExtra("sports_category_pos", catPos);
        i.putExtra("sports_channel_pos", chPos);
      }
      act.startActivity(i);
    } catch (Throwable t) {
      String nm = name != null ? name : "Live";
      // A failed launch shows only the channel name, or "Live", as the toast text.
      Toast.makeText(act, nm, Toast.LENGTH_SHORT).show();
    }
  }

  /** window.close() from JS — exit to the home screen. Posted to the UI thread so the WebView is not
   *  destroyed inside a JS bridge call. */
  @JavascriptInterface public void close() {
    // Posted so the WebView is not destroyed while this bridge call is still executing.
    activity.runOnUiThread(new CloseRunnable(this));
  }

  /** Exit to the home screen. */
  @JavascriptInterface public void exitToHome() { activity.exitToHome(); }
}
