/*
 * Exercises connect, update, cancel and M3U connect on StartupPlaylistActivity against one
 * StandinServer kept for the whole class, checking which screen opens and the row counts left in
 * the default Realm. startWithServer resets the server and repoints the panel URL before each
 * screen. connectedThenGrown grows the server after a first connect, so Update has new content to
 * bring. Screens come from StartupPlaylistActivityTest.start and are destroyed by its closeAll
 * after each test. count is package-visible and also used by StartupPlaylistActivityTest.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import standin.StandinServer;

/**
 * Connect and update against one stand-in server for the whole class: the app remembers the
 * servers it reached (DnsRace, FastDns) for the life of the process, as it would on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartupConnectTest {
    /**
     * Created on first need and shared by all tests of the class, never rebuilt between them.
     */
    private static StandinServer server;

    private static StartupPlaylistActivity startWithServer() {
        if (server == null) server = StandinServer.start(0);
        // Reset on every use, so the tests that expect the first connect's counts are not affected
        // by an earlier test's grow.
        server.reset();
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        return start();
    }

    /**
     * Taps the card, then Connect, and polls until the activity starts its next screen. The load
     * finishes off the main thread, so a single idle would not be enough.
     */
    static Intent connect(StartupPlaylistActivity activity) {
        click(activity, "Standin TV");
        click(activity, "Connect");
        Intent[] home = new Intent[1];
        waitFor("home", () -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return home[0];
    }

    static long count(Class<? extends RealmObject> table) {
        // A fresh instance is opened for each count and closed in finally, so counting leaves no
        // Realm open between tests.
        Realm library = Realm.getDefaultInstance();
        try { return library.where(table).count(); } finally { library.close(); }
    }

    @After
    public void tearDown() {
        StartupPlaylistActivityTest.closeAll();
    }

    @Test
    public void connectLoadsTheLibraryAndOpensHome() {
        StartupPlaylistActivity activity = startWithServer();
        addPlaylist(activity, "demo", "demo");
        Intent home = connect(activity);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("nav_home", false));
        assertTrue(activity.isFinishing());
        // The demo account's library: 9 channels, 5 movies and 4 series.
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
    }

    /** Connects demo/demo, then grows the server and opens a new playlist screen. */
    private static StartupPlaylistActivity connectedThenGrown() {
        StartupPlaylistActivity first = startWithServer();
        addPlaylist(first, "demo", "demo");
        connect(first);
        // The first screen is destroyed before the server grows, so the screen returned is new and
        // sits over the library already loaded.
        StartupPlaylistActivityTest.closeAll();
        server.grow();
        return start();
    }

    @Test
    public void updateShowsWhatIsNew() {
        StartupPlaylistActivity activity = connectedThenGrown();
        click(activity, "Standin TV");
        click(activity, "Update");
        waitFor("result", () -> texts(screen(activity)).contains("Playlist updated"));
        List<String> result = texts(screen(activity));
        // Both "+3 new" and "+2 new" must appear among the texts shown.
        assertTrue(result.toString(), result.contains("+3 new") && result.contains("+2 new"));
        // The 9 channels of the first connect plus the three the grow added.
        assertEquals(12, count(EPGChannel.class));
    }

    @Test
    public void cancelDuringALoadKeepsThePreviousLibrary() {
        StartupPlaylistActivity activity = connectedThenGrown();
        click(activity, "Standin TV");
        click(activity, "Update");
        // Cancel is clicked right after Update, while the load is still running.
        click(activity, "Cancel");
        waitFor("rollback", () -> !activity.isConnecting());
        // Five seconds of main-looper time give any result that outlived the cancel time to post
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!texts(screen(activity)).contains("Playlist updated"));
        // Still the 9 channels from before the grow, so the update was rolled back.
        assertEquals(9, count(EPGChannel.class));
    }

    /** Saves an M3U entry for the stand-in's playlist beside the saved playlists. */
    private static void addM3uEntry() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF", 0);
        // Falls back to an object with an empty languages array, and adds urls when missing, so
        // the entry can be stored even when nothing was saved before.
        JSONObject info = new JSONObject(prefs.getString("APP_INFO_MODEL", "{\"languages\":[]}"));
        if (!info.has("urls")) info.put("urls", new JSONArray());
        info.getJSONArray("urls").put(new JSONObject().put("id", "local-m3u").put("name", "Home M3U")
                .put("url", server.baseUrl() + "/demo/demo/playlist.m3u").put("_added", true));
        // commit writes synchronously, so the entry is on disk before the next screen reads the
        // preferences.
        prefs.edit().putString("APP_INFO_MODEL", info.toString()).commit();
    }

    private static void connectM3u(StartupPlaylistActivity activity) {
        click(activity, "Home M3U");
        click(activity, "Connect");
    }

    /** The M3U card's connect ends in Home with the playlist's library. */
    private static Intent homeOpensWithTheM3uLibrary(StartupPlaylistActivity activity) {
        Intent[] home = new Intent[1];
        waitFor("home", () -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        // The M3U for demo/demo yields the same 9 channels, 5 movies and 4 series as the panel
        // connect.
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
        return home[0];
    }

    @Test
    public void anM3uEntryConnectsAgainAfterHomeIsLeftDuringAReload() throws Exception {
        // The server must exist before addM3uEntry reads its base URL; startWithServer then resets
        // it.
        if (server == null) server = StandinServer.start(0);
        addM3uEntry();
        StartupPlaylistActivity first = startWithServer();
        connectM3u(first);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeOpensWithTheM3uLibrary(first)).setup();
        // The first playlist screen is destroyed before Home is used.
        StartupPlaylistActivityTest.closeAll();
        // Reload, then Back before the download's result reaches the main thread.
        home.get().findViewById(R.id.ly_reload).performClick();
        // Back follows the reload click with no idle in between, so Home finishes before the
        // reload's result can reach the main thread.
        home.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.get().isFinishing());
        // Home was built here and not through start(), so closeAll does not track it and it is
        // taken down by hand.
        home.pause().stop().destroy();
        StartupPlaylistActivity activity = start();
        connectM3u(activity);
        homeOpensWithTheM3uLibrary(activity);
    }

    @Test
    public void anM3uEntryConnectsAfterACancelledUpdate() throws Exception {
        StartupPlaylistActivity updater = connectedThenGrown();
        click(updater, "Standin TV");
        click(updater, "Update");
        waitFor("result", () -> texts(screen(updater)).contains("Playlist updated"));
        StartupPlaylistActivityTest.closeAll();

        server.reset();
        addM3uEntry();
        // Home → Playlist: Home finishes, and an update first waits until Home is gone.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        click(home.get(), "Playlist");
        // Takes Home's playlist intent off the queue; the test opens its own screen with start().
        shadowOf(home.get()).getNextStartedActivity();
        StartupPlaylistActivity activity = start();
        click(activity, "Standin TV");
        click(activity, "Update");
        // The guard reads as interrupted while the update holds it, here while that update waits
        // for the still-alive Home.
        waitFor("update waiting for Home", () -> PlaylistGuard.interrupted(activity));
        // Marks when the soon-cancelled update began waiting, for timing the idle below.
        long waitStarted = SystemClock.uptimeMillis();
        click(activity, "Cancel");
        waitFor("rollback", () -> !activity.isConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        connectM3u(activity);
        waitFor("load waiting for Home", () -> PlaylistGuard.interrupted(activity));
        // The cancelled update's wait for Home runs out, then Home is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, waitStarted + 2525 - SystemClock.uptimeMillis())));
        // Home is destroyed only after that idle, so the M3U load, waiting behind it, can go on
        // and open Home.
        home.destroy();
        homeOpensWithTheM3uLibrary(activity);
    }

    private static View screen(StartupPlaylistActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes precedence over the activity's window, so texts shown in a dialog
        // are the ones read.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }
}
