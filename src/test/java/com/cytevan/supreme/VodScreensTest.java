/*
 * Robolectric tests for the movie and series screens and their players, reached as Home reaches
 * them after a connect through `StartupPlaylistActivity`. The `StandinServer` instance is started
 * once for the class and reset before each connect, and `home()` points the panel URL at it. Each
 * test then opens screens from the intent the previous screen started. The `created`/`shown` split
 * lets a test act on a player before its lifecycle runs. Every opened controller goes into
 * `opened`, and `tearDown` walks it newest first to stop and destroy each screen before
 * `StartupPlaylistActivityTest.closeAll` runs.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.find;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.MovieActivity;
import com.fenvozo.livestore.activities.MoviePlayerActivity;
import com.fenvozo.livestore.activities.SeriesActivity;
import com.fenvozo.livestore.activities.SeriesPlayerActivity;
import com.fenvozo.livestore.helper.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandinServer;

/**
 * Movies, series and their players, opened as Home opens them after a connect to the stand-in
 * server (one server for the class, as the app keeps the servers it reached).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VodScreensTest {
    /**
     * One server for the whole class, started on the first `home` call and reset before each later
     * connect.
     */
    private static StandinServer server;
    /**
     * Controllers in the order they were opened. `tearDown` reverses the list so that later
     * screens close before those that opened them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Reversed in place, so the newest screen is closed first.
        Collections.reverse(opened);
        for (ActivityController<?> screen : opened) close(screen);
        // Also closes the screens the shared helper opened, such as the startup screen.
        StartupPlaylistActivityTest.closeAll();
    }

    /** Stops and destroys a screen as the device does once it is left. */
    private static void close(ActivityController<?> screen) {
        // The current lifecycle state decides which steps are still owed, so a screen that was
        // only created is never paused or stopped.
        Lifecycle.State state = ((ComponentActivity) screen.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
        if (!screen.get().isDestroyed()) screen.destroy();
    }

    /** Connects the demo account and opens the Home it hands over to. */
    private HomeActivity home() {
        return home("Standin TV");
    }

    /** Connects the panel's server ("Standin TV") or the demo account's M3U playlist ("Home M3U"). */
    private HomeActivity home(String playlist) {
        // Started with port 0 on first use; `reset()` then clears what earlier tests changed on
        // it.
        if (server == null) server = StandinServer.start(0);
        server.reset();
        // Points the app's panel address at the server for this connect.
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        // For the M3U choice, the playlist entry is written into the app's info model before the
        // startup screen is built, so that screen lists it without an account being added.
        if (playlist.equals("Home M3U")) {
            try {
                JSONObject entry = new JSONObject().put("id", "local-m3u").put("name", playlist)
                        .put("url", server.baseUrl() + "/demo/demo/playlist.m3u").put("_added", true);
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREF", 0).edit()
                        .putString("APP_INFO_MODEL", new JSONObject().put("urls", new JSONArray().put(entry))
                                .put("languages", new JSONArray()).toString()).commit();
            } catch (org.json.JSONException e) {
                // A JSON failure here is a broken test setup, so it surfaces as an assertion
                // error.
                throw new AssertionError(e);
            }
        }
        StartupPlaylistActivity startup = start();
        if (!playlist.equals("Home M3U")) addPlaylist(startup, "demo", "demo");
        click(startup, playlist);
        click(startup, "Connect");
        // Only peeks, so the intent is still there when `next` consumes it.
        waitFor("home", () -> shadowOf(startup).peekNextStartedActivity() != null);
        return next(startup, HomeActivity.class);
    }

    /** The screen the activity started last, created as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        return shown(created(from, type));
    }

    /**
     * The screen the activity started last, only created so far: its player holds what it was
     * opened with, because the player's own events reach it only once the main looper runs.
     */
    private <T extends Activity> ActivityController<T> created(Activity from, Class<T> type) {
        // Consumes the intent started last and checks that it targets the expected screen before
        // building it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only `create()` runs here. Start, resume and visibility wait for `shown`.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        opened.add(screen);
        return screen;
    }

    private static <T extends Activity> T shown(ActivityController<T> screen) {
        // Runs the rest of the lifecycle a created screen still needs to be shown and interactive.
        return screen.start().postCreate(null).resume().visible().get();
    }

    private <T extends Activity> T tile(HomeActivity home, int id, Class<T> type) {
        // Taps a Home tile by view id and opens the screen it starts.
        home.findViewById(id).performClick();
        return next(home, type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View screen(Activity activity) {
        // Prefers a showing dialog's window, so texts come from a popup whenever one is open.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * Climbs from the view holding the text to its first long-clickable ancestor, since the label
     * itself may not take long presses.
     */
    private static void longClick(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        // Runs pending main-thread work, such as the toast and the saved favourite.
        idle();
    }

    @Test
    public void moviesBrowseByCategoryAndBackReturnsHome() {
        HomeActivity home = home();
        MovieActivity movies = tile(home, R.id.ly_movie, MovieActivity.class);
        // Covers the category list, the first shelf of titles, filtering by category, and Back
        // going to Home.
        List<String> categories = texts(movies.recycler_category);
        assertTrue(categories.toString(), categories.containsAll(List.of("Resume to watch", "All", "Favorites", "Action Movies", "Comedy Movies")));
        assertEquals(List.of("Fast Road", "Night Chase", "Iron Harbor"), texts(movies.recycler_movie));

        click(movies, "Comedy Movies");
        assertEquals(List.of("The Wrong Party", "Uncle Bob"), texts(movies.recycler_movie));

        // Back must finish the screen and start Home, not just return to an older screen.
        movies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(movies.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(movies).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Native graphics mode is needed so that `draw` paints real pixels that can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterTitlesAreDrawnUnderThePosters() {
        MovieActivity movies = tile(home(), R.id.ly_movie, MovieActivity.class);
        View cell = movies.recycler_movie.getChildAt(0);
        View title = cell.findViewById(R.id.txt_name);
        // Draws the first poster cell into a bitmap the same size as the cell.
        Bitmap picture = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(picture));
        int lit = 0;
        // Only pixels inside the title view's bounds are checked. Its left, top, right and bottom
        // are taken relative to its parent.
        for (int x = title.getLeft(); x < title.getRight(); x++) {
            for (int y = title.getTop(); y < title.getBottom(); y++) {
                int pixel = picture.getPixel(x, y);
                // A pixel counts as lit when it is mostly opaque and strongly red. More than 50 of
                // them means text was drawn there, not an empty or dark area.
                if (Color.alpha(pixel) > 128 && Color.red(pixel) > 128) lit++;
            }
        }
        assertTrue("lit pixels: " + lit, lit > 50);
    }

    @Test
    public void searchListsEveryCategoryWithTheResultsPlace() {
        MovieActivity movies = tile(home(), R.id.ly_movie, MovieActivity.class);
        // Setting the text runs the search, and `idle()` lets the filtered list settle.
        movies.et_search.setText("on");
        idle();
        List<String> found = texts(movies.recycler_movie);
        // "on" matches Iron Harbor, third of Action Movies (Fast Road, Night Chase, Iron Harbor),
        // and The Wrong Party, first of Comedy Movies. Each result carries its category and its
        // 1-based place there.
        assertEquals(List.of("Iron Harbor\nAction Movies  \u00b7  #3", "The Wrong Party\nComedy Movies  \u00b7  #1"), found);
    }

    @Test
    public void favouritesRowKeepsWhatWasMarked() {
        MovieActivity movies = tile(home(), R.id.ly_movie, MovieActivity.class);
        // A long press on a title toggles it into the favourites and saves its name in
        // preferences.
        longClick(movies, "Night Chase");
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Night Chase"), new PreferenceHelper(movies).getSharedPreferenceVodFavNames());
        click(movies, "Favorites");
        assertEquals(List.of("Night Chase"), texts(movies.recycler_movie));
    }

    @Test
    public void movieDockPlaysPausesSeeksAndOpensTrackAndFitChoices() {
        MovieActivity movies = tile(home(), R.id.ly_movie, MovieActivity.class);
        click(movies, "Fast Road");
        // The play button is pressed while the player is only created, so it acts before the
        // screen's own start-up events run.
        ActivityController<MoviePlayerActivity> opening = created(movies, MoviePlayerActivity.class);
        opening.get().btn_play.performClick();
        MoviePlayerActivity player = shown(opening);
        assertTrue(player.cont_url, player.cont_url.endsWith("/movie/demo/demo/2001.mp4"));
        List<String> dock = texts(player.ly_control);
        assertTrue(dock.toString(), dock.containsAll(List.of("Back", "Rewind", "Forward", "Audio", "Subtitles", "Screen fit", "Playlist VOD")));

        // Playback must not be running after the press, which toggled play before the screen's
        // start.
        assertFalse(player.player.getPlayWhenReady());
        // Waits until `getPlaybackState` reports 3, the state this wait names ready.
        waitFor("ready", () -> player.player.getPlaybackState() == 3);
        player.btn_forward.performClick();
        // Forward moves the position by at least 9000 ms, and Rewind from there comes back to 0.
        assertTrue(player.player.getCurrentPosition() >= 9000);
        player.btn_rewind.performClick();
        assertEquals(0, player.player.getCurrentPosition());

        // Each dock button opens a dialog. It is dismissed before the next one, so `screen` reads
        // the right window.
        player.btn_resolution.performClick();
        assertTrue(texts(screen(player)).contains("Screen fit"));
        ShadowDialog.getLatestDialog().dismiss();
        player.btn_audio.performClick();
        assertTrue(texts(screen(player)).contains("Audio language"));
        ShadowDialog.getLatestDialog().dismiss();
        player.btn_sub.performClick();
        assertTrue(texts(screen(player)).contains("Subtitles"));
    }

    @Test
    public void resumeWherePlaybackStopped() {
        MovieActivity movies = tile(home(), R.id.ly_movie, MovieActivity.class);
        click(movies, "Night Chase");
        ActivityController<MoviePlayerActivity> opening = created(movies, MoviePlayerActivity.class);
        opening.get().btn_play.performClick();
        MoviePlayerActivity player = shown(opening);
        // Simulates the user dragging the seek bar to 4 (fromUser true). The saved resume position
        // below becomes 4000, so the bar counts seconds.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 4, true);
        player.btn_back.performClick();
        // Closes the player fully. Its resume entry must be saved by the time it is destroyed.
        close(opened.remove(opened.size() - 1));
        assertEquals(4000, new PreferenceHelper(movies).getSharedPreferenceResumeModel().get(0).getLast_position());

        click(movies, "Resume to watch");
        assertEquals(List.of("Night Chase"), texts(movies.recycler_movie));
        click(movies, "Night Chase");
        // Reopened but only created, the player already starts at the saved 4000 ms.
        assertEquals(4000, created(movies, MoviePlayerActivity.class).get().player.getCurrentPosition());
    }

    @Test
    public void seriesEpisodesBySeasonPlayWithPreviousAndNext() {
        SeriesActivity series = tile(home(), R.id.ly_series, SeriesActivity.class);
        assertEquals(List.of("Northern Lights", "The Harbour"), texts(series.recycler_series));
        click(series, "Northern Lights");
        // Episodes load after a network reply, so the wait lasts until season tabs appear.
        waitFor("episodes", () -> texts(screen(series)).contains("Season 2"));
        click(series, "Season 2");
        assertTrue(texts(screen(series)).contains("Northern Lights - S02E01 - Return"));
        click(series, "Season 1");
        click(series, "Northern Lights - S01E01 - Arrival");
        SeriesPlayerActivity player = next(series, SeriesPlayerActivity.class);
        assertTrue(player.contentUrl, player.contentUrl.endsWith("/series/demo/demo/300101.mp4"));
        assertTrue(texts(player.ly_control).containsAll(List.of("Previous episode", "Next episode")));

        // Previous on the first episode leaves playback on that episode.
        player.btn_previous.performClick();
        assertTrue(player.contentUrl.endsWith("/300101.mp4"));
        player.btn_next.performClick();
        player.btn_next.performClick();
        // After two Next presses the player ends on the second episode of season 1, S01E02.
        assertTrue(player.contentUrl, player.contentUrl.endsWith("/300102.mp4"));
        assertEquals("Northern Lights - S01E02 - The Storm", player.txt_name.getText().toString());
        // The recent-series entry keeps an episode index of 1 for S01E02, so the index starts at
        // 0.
        assertEquals(1, new PreferenceHelper(series).getSharedPreferenceRecentSeriesNames().get(0).getEpisode_pos());
    }

    @Test
    public void m3uSeriesListsThePlaylistEpisodes() {
        // Series from the M3U playlist are grouped by category and then by show name.
        SeriesActivity series = tile(home("Home M3U"), R.id.ly_series, SeriesActivity.class);
        click(series, "Drama Series");
        click(series, "Northern Lights");
        assertTrue(texts(screen(series)).containsAll(List.of("Northern Lights S01 E01", "Northern Lights S01 E02", "Northern Lights S02 E01")));
        click(series, "Northern Lights S02 E01");
        SeriesPlayerActivity player = next(series, SeriesPlayerActivity.class);
        // The third playlist episode, S02E01, plays stream 300103.
        assertTrue(player.contentUrl, player.contentUrl.endsWith("/series/demo/demo/300103.mp4"));
    }

    @Test
    public void streamErrorFailsOverToAnotherServerOfTheAccount() throws Exception {
        HomeActivity home = home();
        // A server of the account that stopped answering is the one in use.
        StandinServer gone = StandinServer.start(0);
        String dead = gone.baseUrl();
        gone.stop();
        android.content.SharedPreferences fast = home.getSharedPreferences("supreme_dns_fast", 0);
        JSONObject catalog = new JSONObject(fast.getString("catalog", "{}"));
        // Puts the dead server's get.php first in each saved catalog row's endpoint list and keeps
        // the real endpoints after it. The player then starts on the dead server but still has a
        // working alternative.
        for (java.util.Iterator<String> ids = catalog.keys(); ids.hasNext(); ) {
            JSONObject row = catalog.getJSONObject(ids.next());
            JSONArray endpoints = new JSONArray().put(dead + "/get.php");
            for (int i = 0; i < row.getJSONArray("endpoints").length(); i++) endpoints.put(row.getJSONArray("endpoints").get(i));
            row.put("endpoints", endpoints);
        }
        fast.edit().putString("catalog", catalog.toString()).commit();
        // Makes the dead server the one in use, so the first stream URL is built on it.
        home.getSharedPreferences("PREF", 0).edit().putString("server_url", dead).commit();

        MovieActivity movies = tile(home, R.id.ly_movie, MovieActivity.class);
        click(movies, "Fast Road");
        MoviePlayerActivity player = next(movies, MoviePlayerActivity.class);
        // The player starts on the dead server, before the failure is noticed.
        assertTrue(player.cont_url.startsWith(dead));
        waitFor("another server", () -> !player.cont_url.startsWith(dead));
        assertTrue(player.cont_url, player.cont_url.endsWith("/movie/demo/demo/2001.mp4"));
        // The switch is also saved, so the dead server is no longer the stored server URL.
        assertFalse(new PreferenceHelper(player).getSharedPreferenceServerUrl().equals(dead));
        // The media item actually loaded in the player matches `cont_url`, so the switch reached
        // playback and not just the field.
        assertEquals(player.cont_url, String.valueOf(player.player.getCurrentMediaItem().localConfiguration.uri));
    }
}
