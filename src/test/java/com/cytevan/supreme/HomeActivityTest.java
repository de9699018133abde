package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.MovieActivity;
import com.fenvozo.livestore.activities.SeriesActivity;
import com.fenvozo.livestore.activities.SettingActivity;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.StandinServer;

/** Home as a connect opens it, against one stand-in server for the class (see StartupConnectTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HomeActivityTest {
    /**
     * Started lazily in connectedHome and kept for the whole class; each connect calls reset
     * first, so tests share one server but begin from the same state.
     */
    private static StandinServer server;
    /**
     * Only controllers built by launch land here; the login screen from start() is handled by
     * closeAll instead.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Skips controllers a test already destroyed itself, as closingHomeStopsTheLiveRibbon
        // does.
        for (ActivityController<?> controller : started) if (!controller.get().isDestroyed()) controller.destroy();
        StartupPlaylistActivityTest.closeAll();
    }

    /**
     * setup() takes the activity through create, start and resume before the test touches it.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Connects demo/demo on the playlist screen and starts the Home it hands over to. */
    private HomeActivity connectedHome() {
        if (server == null) server = StandinServer.start(0);
        server.reset();
        // Set before start() so the playlist screen built next is pointed at this server.
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        StartupPlaylistActivity login = start();
        addPlaylist(login, "demo", "demo");
        click(login, "Standin TV");
        click(login, "Connect");
        // A one-element array lets the polling lambda hand the captured intent back out.
        Intent[] home = new Intent[1];
        waitFor("home", () -> (home[0] = shadowOf(login).getNextStartedActivity()) != null);
        StartupPlaylistActivityTest.closeAll();
        // Home gets the exact intent the connect produced, extras included, rather than a plain
        // one.
        return launch(HomeActivity.class, home[0]);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls each see only the
     * latest tile's start.
     */
    private static String opened(Activity activity, String tile) {
        click(activity, tile);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static long count(Class<? extends io.realm.RealmObject> table) {
        Realm library = Realm.getDefaultInstance();
        // The instance is closed in finally so a failed query does not leave the default Realm
        // open.
        try { return library.where(table).count(); } finally { library.close(); }
    }

    @Test
    public void afterAConnectHomeShowsItsTilesAndTheExpiry() {
        List<String> shown = texts(connectedHome().getWindow().getDecorView());
        for (String tile : new String[]{"VPN", "Live", "Movies", "Series", "Movie World", "Settings", "Playlist",
                "Reload", "Sports", "EXIT", "Expires 01/01/2100", "Weather unavailable"}) assertTrue(shown.toString(), shown.contains(tile));
    }

    @Test
    public void eachTileOpensItsScreen() {
        HomeActivity home = connectedHome();
        assertEquals(LiveActivity.class.getName(), opened(home, "Live"));
        assertEquals(MovieActivity.class.getName(), opened(home, "Movies"));
        assertEquals(SeriesActivity.class.getName(), opened(home, "Series"));
        assertEquals(StremioActivity.class.getName(), opened(home, "Movie World"));
        assertEquals(SettingActivity.class.getName(), opened(home, "Settings"));
        assertEquals(SportsHubActivity.class.getName(), opened(home, "Sports"));
        assertEquals(VpnActivity.class.getName(), opened(home, "VPN"));
        assertEquals(StartupPlaylistActivity.class.getName(), opened(home, "Playlist"));
        // The Playlist tile finishes Home, so EXIT is tried on a second Home launched with the
        // same intent.
        assertTrue(home.isFinishing());
        HomeActivity other = launch(HomeActivity.class, home.getIntent());
        click(other, "EXIT");
        assertTrue(other.isFinishing());
    }

    @Test
    public void reloadCountsUpTo100AndRefreshesTheLibrary() {
        HomeActivity home = connectedHome();
        // The server now offers more items than at connect, which the card reports as new: 12
        // channels (+3), 7 movies (+2) and 6 series.
        server.grow();
        click(home, "Reload");
        View screen = home.getWindow().getDecorView();
        waitFor("100%", () -> texts(screen).contains("100%"));
        List<String> card = texts(screen);
        assertTrue(card.toString(), card.containsAll(List.of("12", "+3 new", "7", "+2 new", "6")));
        // The card stays up for a hold after 100%; the library counts are checked only once
        // reloading has cleared.
        waitFor("card hidden", () -> !HomeActivity.reloading);
        assertFalse(texts(screen).contains("100%"));
        assertEquals(12, count(EPGChannel.class));
        assertEquals(7, count(MovieModel.class));
        assertEquals(6, count(SeriesModel.class));
    }

    @Test
    public void aReloadDuringTheCardsHoldKeepsTheCardForItsOwnHold() {
        HomeActivity home = connectedHome();
        View screen = home.getWindow().getDecorView();
        click(home, "Reload");
        waitFor("100%", () -> texts(screen).contains("100%"));
        // Moves the looper clock 2 s into the first card's hold before the second reload starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        server.grow();
        click(home, "Reload");
        long end = System.currentTimeMillis() + 30000;
        // The looper clock does not move here, so only real time bounds the wait while idle() runs
        // queued work and the sleep leaves background threads time to deliver.
        while (!texts(screen).containsAll(List.of("100%", "+3 new")) && System.currentTimeMillis() < end) { // the clock stands still
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // 2 s plus 1.5 s passes the first hold's 3 s; the card must still be showing, because the
        // second reload keeps its own hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // past the first hold's 3 s
        assertTrue(HomeActivity.reloading);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("100%", "12", "+3 new")));
        waitFor("card hidden", () -> !HomeActivity.reloading);
    }

    @Test
    public void closingHomeStopsTheLiveRibbon() {
        HomeActivity home = connectedHome();
        View ribbon = home.findViewById(com.fenvozo.livestore.R.id.image_live_ribbon_a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        // Index 0 is Home, since connectedHome's launch is the only call that adds to started.
        started.get(0).pause().stop().destroy();
        assertEquals(View.INVISIBLE, ribbon.getVisibility()); // its spin is stopped
    }

    @Test
    public void homeWithoutAConnectGoesBackToThePlaylistScreen() {
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // The gate is set as a fresh process would have it, before Home is created.
        NavGate.markSplashBounce(); // a new process: home is not allowed yet
        HomeActivity home = launch(HomeActivity.class, plain);
        assertEquals(StartupPlaylistActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The gate is process-wide and not persisted: a connect's nav_home intent recreated in a
        // new process goes back too.
        HomeActivity recreated = launch(HomeActivity.class, new Intent(plain).putExtra("nav_home", true));
        assertEquals(StartupPlaylistActivity.class.getName(),
                shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
        assertTrue(recreated.isFinishing());
    }
}
