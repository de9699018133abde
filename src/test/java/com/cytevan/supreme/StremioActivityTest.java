/*
 * Robolectric tests for the add-on catalogue screen, StremioActivity, opened as Home opens it,
 * with the saved add-on list pointing at the `Addons` server. Each test reaches the screen through
 * `world()`, which waits until every manifest has answered and every shelf has loaded. The tests
 * then drive it through the shared `click` and `waitFor` helpers: browsing, the quality board, the
 * player it starts, backup sources and subtitles. The `Addons` server and the `AnimeSite` HTTPS
 * setup are started once per process, and every screen a test opens is recorded so `tearDown` can
 * destroy it.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import com.fenvozo.livestore.activities.MoviePlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Addons;
import standin.AnimeSite;

/**
 * The Movie World as Home opens it, against the stand-in add-ons saved as the add-on list and the
 * stand-in anime catalogue. One stand-in for the class: the screen caches manifests and replies for
 * the process, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StremioActivityTest {
    /**
     * Shared by all tests in the class and started on first use, because the screen caches
     * manifests and replies for the whole process.
     */
    private static Addons addons;
    /**
     * Controllers of the screens opened through `start`, kept so `tearDown` can destroy them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Rewrites the saved add-on list before every test, so the extra entries written by
     * `catalogueShowsTheShelvesOfTheAddons` never reach the next test.
     */
    @Before
    public void setUp() {
        // Lazy start: the server and the `AnimeSite` setup run only in the first test of the
        // process and are reused afterwards.
        if (addons == null) {
            addons = Addons.start(0);
            AnimeSite.https();
        }
        // `commit` writes synchronously, so the list is on disk before the screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("supreme_addons", 0).edit()
                .putString("manifests", addons.savedAddons()).commit();
    }

    /**
     * Destroys only screens that are still alive, so a test that already finished or destroyed its
     * screen does not fail here.
     */
    @After
    public void tearDown() {
        // A controller left alive could keep background work or cached sessions running into the
        // next test.
        for (ActivityController<?> controller : started) if (!controller.get().isDestroyed()) controller.destroy();
    }

    /**
     * Opens a screen through its full setup and records it for teardown.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // `setup()` runs create, start, post-create, resume and visible in one call.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Gives the window focus, as a screen in front on a device would have.
        controller.windowFocusChanged(true);
        started.add(controller);
        return controller.get();
    }

    /** The screen as Home's Movie World tile starts it, once every add-on and shelf is in. */
    private StremioActivity world() {
        StremioActivity world = start(StremioActivity.class, new Intent(RuntimeEnvironment.getApplication(), StremioActivity.class));
        // `manifestsPending == 0` means no manifest request is still open. The wait also needs at
        // least one shelf and no null entry in `shelves`, which it treats as a shelf not yet
        // filled.
        waitFor("shelves", () -> world.manifestsPending == 0 && world.world.shelves.size() > 0 && !world.world.shelves.contains(null));
        return world;
    }

    /**
     * All texts under the activity's window, as collected by the shared `texts` helper.
     */
    private static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Reads the newest dialog, not the activity, for texts that only appear in a popup.
     */
    private static List<String> dialog() {
        return texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Polls the screen's texts until the exact string appears, for screens that fill in after a
     * network reply.
     */
    private static void waitForText(Activity activity, String text) {
        waitFor(text, () -> screen(activity).contains(text));
    }

    /** Anime tile → anime detail → the anime add-on's catalogue → this title. */
    private static void browse(StremioActivity world, String title) {
        click(world, "Starlight Academy");
        waitForText(world, "Browse AniLibria");
        click(world, "Browse AniLibria");
        waitForText(world, "Select an anime");
        click(world, title);
    }

    /** HD on the quality board, then the player screen it starts. */
    private static Intent playHd(StremioActivity world) {
        // Returns the intent of the player started after HD is picked. It does not build the
        // player; callers that need it start it themselves.
        waitForText(world, "Choose quality");
        click(world, "HD");
        // A one-slot array lets the lambda store the intent it polled, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // `getNextStartedActivity` consumes the intent, so the loop keeps the first non-null one
        // it sees.
        waitFor("player", () -> (next[0] = shadowOf(world).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The two extra entries check that an unreachable manifest and a switched-off add-on still
     * count, without breaking the shelves of the others.
     */
    @Test
    public void catalogueShowsTheShelvesOfTheAddons() throws Exception {
        // Besides the stand-in's add-ons: one whose manifest is gone and one the user switched off.
        org.json.JSONArray saved = new org.json.JSONArray(addons.savedAddons())
                .put(new JSONObject().put("url", addons.baseUrl() + "/gone/manifest.json"))
                .put(new JSONObject().put("url", addons.baseUrl() + "/off/manifest.json").put("enabled", false));
        // Overwrites the list that `setUp` wrote, for this test only.
        RuntimeEnvironment.getApplication().getSharedPreferences("supreme_addons", 0).edit()
                .putString("manifests", saved.toString()).commit();
        StremioActivity world = world();
        List<String> shown = screen(world);
        assertTrue(shown.toString(), shown.containsAll(List.of("Trending Movies", "Trending Series", "Most Popular Anime",
                "Starlight Academy", "Lantern Festival", "Kaze no Tabi")));
        // Five entries in total, the two added ones included, so the disabled add-on stays listed
        // rather than being dropped.
        assertEquals(5, world.addons.size());
        // The add-on whose manifest answers 404 has no manifest name, so it is shown under the
        // server's host and carries the HTTP status as its error.
        assertTrue(world.addons.stream().anyMatch(a -> a.error.equals("HTTP 404") && a.name.equals("127.0.0.1")));
    }

    @Test
    public void searchAndFiltersNarrowTheShelves() {
        StremioActivity world = world();
        world.search.setText("lantern");
        click(world, "Go");
        // A search empties the shelves while they reload, so the wait lasts until no null shelf is
        // left.
        waitFor("search", () -> !world.world.shelves.contains(null));
        assertTrue(screen(world).contains("Lantern Festival"));
        assertTrue(!screen(world).contains("Starlight Academy") && !screen(world).contains("Most Popular Anime"));

        // The × button clears the search before the filters are tried.
        click(world, "×");
        click(world, "Anime");
        click(world, "Year: All");
        // Picks the entry for 2022 by index: the list starts with All, then years counting down
        // from the current one. Three years after 2022 the index is 3 - 0 + 1 = 4, as the later
        // "Year: 2022" assertion confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2022 + 1);
        waitForText(world, "Starlight Academy");
        assertTrue(!screen(world).contains("Trending Movies") && !screen(world).contains("Lantern Festival"));
        click(world, "Genre: All");
        // Item 9 of the genre list is the one the final assertion shows as "Genre: Romance".
        // Combined with 2022 it matches nothing, so the empty-result message must appear.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        waitForText(world, "No matching titles. Change filters or search.");
        assertTrue(screen(world).containsAll(List.of("Genre: Romance", "Year: 2022")));
    }

    @Test
    public void seriesOpensItsSeasonsAndEpisodes() {
        StremioActivity world = world();
        browse(world, "Starlight Academy");
        waitForText(world, "Episode 1 · Arrival");
        assertTrue(screen(world).containsAll(List.of("Season 1", "Season 2", "Episode 2 · First Lesson")));
        click(world, "Season 2");
        assertTrue(screen(world).contains("Episode 1 · Return"));
        assertTrue(!screen(world).contains("Episode 1 · Arrival"));
    }

    @Test
    public void qualityBoardPlaysTheFirstVerifiedSource() throws Exception {
        StremioActivity world = world();
        browse(world, "Lantern Festival");
        Intent player = playHd(world);
        assertEquals("com.fenvozo.livestore.activities.MoviePlayerActivity", player.getComponent().getClassName());
        JSONObject stream = new JSONObject(player.getStringExtra("stream"));
        // Either of the two 720 copies may win, hence `[ab]`. The id appears percent-encoded in
        // the path, as alb:2 becomes alb%3A2.
        assertTrue(stream.toString(), stream.getString("url").matches(".*/media/alb%3A2/720-[ab]\\.wav"));
        assertEquals("Lantern Festival", player.getStringExtra("title"));
        assertEquals("alb:2", player.getStringExtra("tmdb_id"));
        // No source whose URL contains "expired" may remain among the screen's current sources.
        for (PluginSource source : world.currentSources) assertTrue(!source.stream.getString("url").contains("expired"));
        // The 4K check finishes after the player has started, so its "Unavailable" label is waited
        // for separately.
        waitFor("4K checked", () -> screen(world).contains("4K\nUnavailable"));
    }

    @Test
    public void aSessionOpenedAgainAfterItExpiredOutlivesTheOlderOnes() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        JSONObject movie = new JSONObject().put("type", "movie");
        VodSources.create(context, movie, "first", new ArrayList<>());
        // Advancing the main looper six minutes lets the timed expiry of the "first" session fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(6));
        for (String id : new String[]{"second", "third", "fourth"}) VodSources.create(context, movie, id, new ArrayList<>());
        // Reopening after expiry must give the session a new age, not the age of its first
        // creation.
        VodSources.Session reopened = VodSources.create(context, movie, "first", new ArrayList<>());
        VodSources.create(context, movie, "fifth", new ArrayList<>());
        // Creating "fifth" forces one session out. The reopened one survives only if eviction goes
        // by the reopen time.
        assertTrue(!reopened.closed); // the session left out is the second, now the oldest
    }

    @Test
    public void aFailingSourceSwitchesToAVerifiedBackup() throws Exception {
        StremioActivity world = world();
        browse(world, "Starlight Academy");
        waitForText(world, "Episode 2 · First Lesson");
        click(world, "Episode 2 · First Lesson");
        waitForText(world, "Choose quality");
        click(world, "HD");
        // The checks run in the background; the board (on the held main thread) hands the player
        // both 720p copies once both are verified.
        long end = System.currentTimeMillis() + 30000;
        while (world.qualityBoard.session.verified(1).size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Fails here, before any player is expected, if the background checks did not verify both
        // 720 copies within 30 seconds.
        assertEquals(2, world.qualityBoard.session.verified(1).size());
        Intent[] next = new Intent[1];
        waitFor("player", () -> (next[0] = shadowOf(world).getNextStartedActivity()) != null);
        String first = new JSONObject(next[0].getStringExtra("stream")).getString("url");
        // Removing the first URL from the server makes it fail once the player asks for it, which
        // is what triggers the switch.
        addons.remove(first);

        // The player is built from a copy of the started intent, so the assertions can later
        // compare its own intent.
        MoviePlayerActivity host = start(MoviePlayerActivity.class, new Intent(next[0]).setClass(world, MoviePlayerActivity.class));
        // Waits until `cont_url` moves away from the removed URL.
        waitFor("backup", () -> !first.equals(host.cont_url));
        assertEquals("Stream interrupted. Switching to a verified backup…", ShadowToast.getTextOfLatestToast());
        // The backup is the other verified 720 copy of the same episode.
        assertTrue(host.cont_url, host.cont_url.matches(".*/media/alb%3A1%3A1%3A2/720-[ab]\\.wav"));
        // The player also writes the backup into its intent's stream extra, so anything reading
        // the intent later sees the source actually playing.
        assertEquals(host.cont_url, new JSONObject(host.getIntent().getStringExtra("stream")).getString("url"));
    }

    @Test
    public void subtitlesByLanguageAreShownAndStyled() throws Exception {
        StremioActivity world = world();
        browse(world, "Starlight Academy");
        waitForText(world, "Episode 1 · Arrival");
        click(world, "Episode 1 · Arrival");
        waitForText(world, "Choose quality");
        // The player gets the subtitles the board's session holds when it opens.
        VodSources.Session board = world.qualityBoard.session;
        // The subtitle list is filled from another thread, so it is read under the session's lock,
        // the same object the check synchronizes on.
        waitFor("subtitles", () -> { synchronized (board) { return !board.subtitles.isEmpty(); } });
        Intent player = playHd(world);
        // Started after the subtitles arrived, because the player takes them from the session only
        // when it opens.
        MoviePlayerActivity host = start(MoviePlayerActivity.class, new Intent(player).setClass(world, MoviePlayerActivity.class));

        host.findViewById(com.fenvozo.livestore.R.id.btn_sub).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(host, "Language: Select ▾");
        click(host, "Arabic");
        click(host, "Language: Arabic ▾");
        click(host, "✓  Arabic");
        // After choosing Arabic, the dialog lists that language's subtitle tracks under their
        // source name.
        assertTrue(dialog().contains("Stand-in Subtitles · 1"));
        click(host, "Stand-in Subtitles · 1");
        // `NativeVodBridge.sessions` maps the player screen to the `PluginPlaybackActivity` that
        // draws its sidecar captions.
        PluginPlaybackActivity session = NativeVodBridge.sessions.get(host);
        // Waits until the sidecar view exists and shows the first caption line of the chosen
        // track.
        waitFor("captions", () -> session.sidecar != null && session.sidecar.text != null
                && "المد يتغير.".equals(session.sidecar.text.getText().toString()));
        assertEquals(View.VISIBLE, session.sidecar.text.getVisibility());

        host.findViewById(com.fenvozo.livestore.R.id.btn_sub).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(host, "Adjust subtitles");
        click(host, "Color: White   >");
        // One press on the colour row moves from white, entry 0, to entry 1 of
        // `SubtitleAppearance.COLORS`.
        assertEquals(SubtitleAppearance.COLORS[1], session.sidecar.text.getCurrentTextColor());
    }

    @Test
    public void animeDetailOffersTheAnimeSiteAndTheAnimeAddon() {
        StremioActivity world = world();
        click(world, "Starlight Academy");
        waitForText(world, "Browse AniLibria");
        assertTrue(screen(world).contains("AnimeSlayer"));
        click(world, "AnimeSlayer");
        // The button starts another screen, so the intent is read rather than a new screen being
        // waited for.
        Intent site = shadowOf(world).getNextStartedActivity();
        assertEquals(AnimeSlayer136.class.getName(), site.getComponent().getClassName());
        // The site gets its own search query for the title, not the title shown on the tile.
        assertEquals("Hoshizora Gakuen", site.getStringExtra("slayerQuery"));
    }
}
