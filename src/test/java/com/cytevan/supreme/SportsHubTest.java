/*
 * Drives the sports hub end to end under Robolectric. hub() adds and connects a playlist on
 * StartupPlaylistActivity against a StandinServer, opens Home from the resulting intent, then taps
 * Sports. Each test then calls the SportsHubBridge that the hub registered on its WebView, as the
 * page would. Blocking bridge calls go through fromPage on a thread of their own while waitFor
 * pumps the main looper, so work posted back to the main thread can run. Activities opened here
 * are kept in started and destroyed in tearDown, next to StartupPlaylistActivityTest's own list.
 * The static server serves the whole class.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.apps.LTVApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.SportsPanel;
import standin.StandinServer;

/**
 * The sports hub as Home opens it. Robolectric's WebView runs no JavaScript, so the tests call
 * SportsBridge as the page does, from a thread of their own, and answer the activity's scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SportsHubTest {
    /**
     * Created on the first hub() call and reused by every later test in the class; each call
     * repoints the panel URL at it.
     */
    private static StandinServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Only controllers whose activity is not yet destroyed are destroyed, so a screen a test
        // already tore down is not destroyed a second time.
        for (ActivityController<?> controller : started) if (!controller.get().isDestroyed()) controller.destroy();
        StartupPlaylistActivityTest.closeAll();
        // Reset because liveFindsTheStreamByItsIdWhenNoPositionCame replaces it with an empty
        // list, which would otherwise reach later tests.
        LTVApp.live_categories_filter = null;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The target check makes a test fail at the step that opened the wrong screen rather than
        // later. setup() runs create, start and resume, and the controller is kept so tearDown can
        // destroy it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Connects to the stand-in server (which loads the library), then Home's Sports tile. */
    private SportsHubActivity hub() {
        SportsPanel.serve();
        if (server == null) server = StandinServer.start(0);
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        StartupPlaylistActivity start = start();
        addPlaylist(start, "demo", "demo");
        click(start, "Standin TV");
        click(start, "Connect");
        Intent[] next = new Intent[1];
        // Connect finishes off the main thread, so the wait polls for the started intent while
        // pumping the looper. The one-slot array lets the lambda hand the intent out.
        waitFor("home", () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        HomeActivity home = open(HomeActivity.class, next[0]);
        click(home, "Sports");
        // click already idled the main looper, so the hub's intent from the Sports tile is
        // recorded without a further wait.
        return open(SportsHubActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static SportsHubBridge bridge(SportsHubActivity hub) {
        // Returns the object the activity registered under the JavaScript name SportsBridge, the
        // same name the page uses.
        return (SportsHubBridge) web(hub).getJavascriptInterface("SportsBridge");
    }

    private static ShadowWebView web(SportsHubActivity hub) {
        return shadowOf(hub.web);
    }

    /** Calls the bridge off the main thread, as the page's JavaScript does. */
    private static String fromPage(Callable<String> call) {
        String[] out = new String[1];
        // A thread of its own keeps the main thread free for waitFor to pump while the call runs.
        // An exception becomes an "error …" string, so the wait still ends and the failing
        // assertion shows the cause.
        new Thread(() -> {
            try { out[0] = call.call(); } catch (Exception e) { out[0] = "error " + e; }
        }).start();
        // A call that returns null never ends this wait and times out after waitFor's limit.
        waitFor("the bridge", () -> out[0] != null);
        return out[0];
    }

    /** The page the hub loads, read from the app's assets as the WebView reads it. */
    private static String page(SportsHubActivity hub) throws Exception {
        // Checking the loaded URL ties the script functions asserted below to the page the WebView
        // actually loads.
        assertEquals("file:///android_asset/sports_hub/index.html", web(hub).getLastLoadedUrl());
        try (java.io.InputStream in = hub.getAssets().open("sports_hub/index.html")) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void matchesAndBroadcastersComeFromThePanel() throws Exception {
        SportsHubActivity hub = hub();
        SportsHubBridge bridge = bridge(hub);
        // panelSportsUrl supplies the URL and httpGet fetches it. The reply's matches array must
        // hold three matches, with North City as the first home team.
        JSONArray matches = new JSONObject(fromPage(() -> bridge.httpGet(bridge.panelSportsUrl()))).getJSONArray("matches");
        assertEquals(3, matches.length());
        assertEquals("North City", matches.getJSONObject(0).getString("home"));
        JSONObject found = new JSONObject(fromPage(() -> bridge.ghostBroadcasts("North City", "South United")));
        assertEquals("[\"Sport One\",\"Football Live\"]", found.getJSONArray("broadcasters").toString());

        // The async variant returns at once and answers by evaluating a script on the WebView, so
        // the test waits for a script rather than a return value.
        bridge.fetchBroadcastsAsync("East Rovers", "West Athletic");
        waitFor("the reply", () -> web(hub).getLastEvaluatedJavascript() != null);
        String script = web(hub).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window.__onGhostBroadcasts(j)") && script.contains("Sport Two"));
        // The reply invokes window.__onGhostBroadcasts, so the shipped page must define it or the
        // answer would reach nothing.
        assertTrue(page(hub).contains("window.__onGhostBroadcasts = function"));
    }

    @Test
    public void searchLiveFindsChannelsAndPlayLiveOpensOne() throws Exception {
        SportsHubActivity hub = hub();
        SportsHubBridge bridge = bridge(hub);
        // Two terms separated by |. "FOOTBALL" still finds Football Live, so the match ignores
        // case; that channel comes back second of the two.
        JSONArray found = new JSONArray(fromPage(() -> bridge.searchLive("sport one|FOOTBALL")));
        assertEquals(2, found.length());
        JSONObject channel = found.getJSONObject(1);
        assertEquals("Football Live", channel.getString("name"));

        // playLive returns nothing, so the lambda returns an empty string to end fromPage's wait.
        // The screen change is posted, hence the idle before reading the intent.
        fromPage(() -> { bridge.playLive(channel.getString("streamId"), channel.getString("categoryId"), "Football Live"); return ""; });
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_full", false));
        LiveActivity live = open(LiveActivity.class, intent);
        assertEquals(channel.getString("streamId"), live.stream_id);
    }

    @Test
    public void liveFindsTheStreamByItsIdWhenNoPositionCame() throws Exception {
        SportsHubActivity hub = hub();
        // The category list as it was before this library came: playLive finds no position in it.
        LTVApp.live_categories_filter = new ArrayList<>();
        // Called directly on the test thread, with stream 1006 in category 2.
        bridge(hub).playLive("1006", "2", "Football Live");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // With no position found, the intent carries no sports_channel_pos. LiveActivity must
        // locate stream 1006 by its id and select the Sports category itself.
        assertFalse(intent.hasExtra("sports_channel_pos"));
        LiveActivity live = open(LiveActivity.class, intent);
        assertEquals("1006", live.stream_id);
        assertTrue(live.is_full);
        assertEquals("Sports", live.categoryModels.get(live.category_pos).getName());
    }

    @Test
    public void findChannelOffersThePickerOrSaysThereIsNone() {
        SportsHubActivity hub = hub();
        bridge(hub).findChannel("North City|South United");
        shadowOf(Looper.getMainLooper()).idle();
        // A query that matches no channel leaves no picker, only a toast quoting the query as
        // given.
        assertEquals("No casting channels for North City|South United", ShadowToast.getTextOfLatestToast());

        // "Sport" matches two channels, so a picker lists them. Choosing index 1, Sport Two, opens
        // stream 1005.
        bridge(hub).findChannel("Sport");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Sport One, Sport Two]", java.util.Arrays.toString(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(1);
        assertEquals("1005", open(LiveActivity.class, shadowOf(hub).getNextStartedActivity()).stream_id);
    }

    @Test
    public void backAsksThePageThenReturnsHome() throws Exception {
        SportsHubActivity hub = hub();
        assertTrue(page(hub).contains("window.__sportsHandleBack = function"));
        // Back is first handed to the page's window.__sportsHandleBack. The activity acts on the
        // returned value, which arrives JSON-quoted as evaluateJavascript delivers strings.
        hub.onBackPressed();
        assertTrue(web(hub).getLastEvaluatedJavascript().contains("window.__sportsHandleBack()"));
        // "hub" leaves the activity open, so the page kept the back press.
        web(hub).getLastEvaluatedJavascriptCallback().onReceiveValue("\"hub\"");
        assertFalse(hub.isFinishing());

        hub.onBackPressed();
        // "exit" finishes the hub and starts Home.
        web(hub).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(hub.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }
}
