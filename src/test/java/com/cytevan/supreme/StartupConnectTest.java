package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.realm.Realm;
import standin.StandinServer;

/**
 * Connect and update against one stand-in server for the whole class: the app remembers the
 * servers it reached (DnsRace, FastDns) for the life of the process, as it would on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartupConnectTest {
    private static StandinServer server;

    private static StartupPlaylistActivity startWithServer() {
        if (server == null) server = StandinServer.start(0);
        server.reset();
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        return start();
    }

    static Intent connect(StartupPlaylistActivity activity) {
        click(activity, "Standin TV");
        click(activity, "Connect");
        Intent[] home = new Intent[1];
        waitFor("home", () -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return home[0];
    }

    private static long count(Class<? extends io.realm.RealmObject> table) {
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
        assertEquals(com.fenvozo.livestore.activities.HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("nav_home", false));
        assertTrue(activity.isFinishing());
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
    }

    @Test
    public void updateShowsWhatIsNew() {
        StartupPlaylistActivity first = startWithServer();
        addPlaylist(first, "demo", "demo");
        connect(first);
        StartupPlaylistActivityTest.closeAll();
        server.grow();

        StartupPlaylistActivity activity = start();
        click(activity, "Standin TV");
        click(activity, "Update");
        waitFor("result", () -> texts(screen(activity)).contains("Playlist updated"));
        java.util.List<String> result = texts(screen(activity));
        assertTrue(result.toString(), result.contains("+3 new") && result.contains("+2 new"));
        assertEquals(12, count(EPGChannel.class));
    }

    @Test
    public void cancelDuringALoadKeepsThePreviousLibrary() {
        StartupPlaylistActivity first = startWithServer();
        addPlaylist(first, "demo", "demo");
        connect(first);
        StartupPlaylistActivityTest.closeAll();
        server.grow();

        StartupPlaylistActivity activity = start();
        click(activity, "Standin TV");
        click(activity, "Update");
        click(activity, "Cancel");
        waitFor("rollback", () -> !activity.isConnecting());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(!texts(screen(activity)).contains("Playlist updated"));
        assertEquals(9, count(EPGChannel.class));
    }

    @Test
    public void connectAnM3uEntry() throws Exception {
        if (server == null) server = StandinServer.start(0);
        org.json.JSONObject entry = new org.json.JSONObject().put("id", "local-m3u").put("name", "Home M3U")
                .put("url", server.baseUrl() + "/demo/demo/playlist.m3u").put("_added", true);
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("PREF", 0).edit()
                .putString("APP_INFO_MODEL", new org.json.JSONObject().put("urls", new org.json.JSONArray().put(entry))
                        .put("languages", new org.json.JSONArray()).toString()).commit();
        StartupPlaylistActivity activity = startWithServer();
        click(activity, "Home M3U");
        click(activity, "Connect");
        Intent[] home = new Intent[1];
        waitFor("home", () -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(com.fenvozo.livestore.activities.HomeActivity.class.getName(), home[0].getComponent().getClassName());
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
    }

    private static View screen(StartupPlaylistActivity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }
}
