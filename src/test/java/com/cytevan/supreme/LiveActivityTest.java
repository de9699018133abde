/*
 * Robolectric tests that drive LiveActivity against a local StandinServer, the way a user would
 * reach and use it. Each test calls openLive, which runs the startup screen's connect flow through
 * connect(), builds Home from the intent that flow launched, clicks Home's Live tile and builds
 * LiveActivity from the intent Home started. Every controller built here goes into started, so
 * tearDown can destroy whatever a test left open. Delayed UI work runs only when idle moves the
 * main looper forward, and key does this after each press. Screens that Live opens for a result
 * are built from the intent Live started, and their result is handed back through receiveResult.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.activities.AddGroupActivity;
import com.fenvozo.livestore.activities.CatchUpActivity;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.SearchActivity;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.EPGChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandinServer;

/**
 * Live TV on the stand-in server: the library is loaded by a connect, Home opens Live from its
 * tile, and the screens Live opens for a result are started with the intents it launched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LiveActivityTest {
    /**
     * Static, so one server serves every test in the class; connect starts it on first use and
     * resets it before each login.
     */
    private static StandinServer server;
    /**
     * JUnit builds a new instance for each test, so this list only holds the controllers of the
     * running test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Kept apart from started so tests can drive Live's lifecycle directly, for example
     * pause/stop/restart, or destroy it early.
     */
    private ActivityController<LiveActivity> liveController;

    @After
    public void tearDown() {
        // The isDestroyed check skips a controller a test already destroyed itself, as the
        // info-bar test does with liveController, so it is not destroyed a second time.
        for (ActivityController<?> controller : started) if (!controller.get().isDestroyed()) controller.destroy();
        StartupPlaylistActivityTest.closeAll();
    }

    /** Loads demo/demo as the start screen does and returns the intent it opens Home with. */
    private static Intent connect() {
        // Passes port 0 and later reads the address back through baseUrl(), so nothing here
        // depends on a fixed port.
        if (server == null) server = StandinServer.start(0);
        server.reset();
        // Set before the startup screen is built, so the panel requests it makes go to the local
        // server.
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        StartupPlaylistActivity startup = StartupPlaylistActivityTest.start();
        StartupPlaylistActivityTest.addPlaylist(startup, "demo", "demo");
        click(startup, "Standin TV");
        click(startup, "Connect");
        // A one-element array because the lambda may only capture effectively final locals, yet it
        // has to hand back the intent it saw.
        Intent[] home = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the same call both tests for
        // the intent and keeps it; waitFor keeps polling until the connect has finished and Home
        // was started.
        waitFor("home", () -> (home[0] = shadowOf(startup).getNextStartedActivity()) != null);
        return home[0];
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned screen is fully laid out.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Live as Home's Live tile opens it: the menu layout on the first server category, News. */
    private LiveActivity openLive() {
        HomeActivity home = start(HomeActivity.class, connect());
        home.findViewById(R.id.ly_live).performClick();
        // Live is built from the exact intent Home's tile started, so it gets the same extras as a
        // real launch from Home.
        liveController = Robolectric.buildActivity(LiveActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        started.add(liveController);
        // Advances the main looper 300 ms, so delayed work that Live posts after it starts has run
        // before a test reads its lists or player.
        idle(300);
        return liveController.get();
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward by the duration and runs every task that falls
        // due within it, including delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void key(Activity activity, int code) {
        // Sends both the down and the up event, as a remote would, because a screen may act on
        // either one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // The 600 ms pause lets delayed reactions to the key, such as panels showing or hiding,
        // finish before the test asserts on them.
        idle(600);
    }

    private static String playing(LiveActivity live) {
        // Requires the player's current item and Live's content_url to agree, so the helper fails
        // if they drift apart. It then returns the last path segment: a URL ending in /1002.ts
        // gives "1002.ts".
        String url = live.player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertEquals(live.content_url, url);
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The clickable row of a list that shows this text. */
    private static View row(View list, String text) {
        // find returns the view that shows the text, which is usually a label inside the row
        // rather than the clickable row itself.
        View view = StartupPlaylistActivityTest.find(list, text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    /** Opens the long-press menu of a channel row and picks an entry. */
    private static void menu(LiveActivity live, String channel, String entry) {
        // The long press opens the channel menu, and idling 100 ms lets the menu appear before
        // click searches for the entry text.
        row(live.recycler_channel, channel).performLongClick();
        idle(100);
        click(live, entry);
    }

    private static View dialogView() {
        // Takes the dialog shown most recently by any screen, so it must be called right after the
        // dialog it means has opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static EditText field(View root) {
        // Returns the first EditText that fields collects in the view tree, which is the only
        // input in the PIN, rename and number dialogs used here.
        return StartupPlaylistActivityTest.fields(root, new ArrayList<>()).get(0);
    }

    private static EPGChannel channel(String name) {
        // Reads the stored Realm row, so tests see the flags once they have been saved rather than
        // the adapter's copy; findFirst gives null when no channel has that name.
        return RealmController.with().realm.where(EPGChannel.class).equalTo("name", name).findFirst();
    }

    /** The title the stand-in runs now on a channel: its titles rotate every 30 minutes. */
    private static String onAirNow(String... titles) {
        // Epoch seconds divided by 1800 counts half-hour slots, and the remainder picks the title.
        // For example, with 3 titles and 12600 seconds, that is slot 7, and 7 % 3 = 1, so
        // "Markets".
        return titles[(int) (Instant.now().getEpochSecond() / 1800 % titles.length)];
    }

    @Test
    public void listsFixedRowsServerCategoriesAndTheirChannels() {
        // News is selected when Live opens, so the first check covers the fixed rows, the server
        // categories and News's three channels all at once.
        LiveActivity live = openLive();
        List<String> shown = texts(live.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Add group", "Recently viewed", "All", "Favorites",
                "Lock", "News", "Sports", "Kids", "City News", "World Report", "Business Daily")));
        row(live.recycler_category, "Sports").performClick();
        idle(300);
        assertTrue(texts(live.getWindow().getDecorView()).containsAll(Arrays.asList("Sport One", "Sport Two", "Football Live")));
        // category_pos must follow the click, because other code reads the current category
        // through it.
        assertEquals("Sports", live.categoryModels.get(live.category_pos).getName());
    }

    private static List<String> names(LiveActivity live) {
        List<String> names = new ArrayList<>();
        // Follows epgChannels' order, so the lists compared below check ordering as well as
        // membership.
        for (EPGChannel channel : live.epgChannels) names.add(channel.getName());
        return names;
    }

    @Test
    public void recentlyViewedListsTheLastPlayedFirst() {
        // Opening Live already plays City News, so it is in the recent list before the two clicks
        // that follow.
        LiveActivity live = openLive();
        row(live.recycler_channel, "World Report").performClick();
        idle(300);
        row(live.recycler_channel, "Business Daily").performClick();
        idle(300);
        row(live.recycler_category, "Recently viewed").performClick();
        idle(300);
        // Most recent first: Business Daily, then World Report, then City News, which played when
        // Live opened.
        assertEquals(Arrays.asList("Business Daily", "World Report", "City News"), names(live));
        row(live.recycler_channel, "City News").performClick();
        idle(300);
        // Replaying City News moves it back to the front, and the checks below require both the
        // playing position and the adapter's selection to follow it to index 0.
        assertEquals(Arrays.asList("City News", "Business Daily", "World Report"), names(live));
        assertEquals("1001.ts", playing(live));
        assertEquals(0, live.channel_pos);
        assertEquals(0, live.channelAdapter.selected_pos);
    }

    @Test
    public void playsInThePreviewFullscreenAndOverlayPanels() {
        LiveActivity live = openLive();
        assertEquals("1001.ts", playing(live));
        // Live opens in the preview layout; clicking the channel that is already playing switches
        // it to full screen.
        assertTrue(!live.is_full);
        row(live.recycler_channel, "City News").performClick();
        assertTrue(live.is_full);
        assertEquals(View.GONE, live.recycler_channel.getVisibility());
        // In full screen, the first LEFT brings back only the channel list, a second LEFT adds the
        // categories, and RIGHT hides the categories again.
        key(live, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, live.recycler_channel.getVisibility());
        assertEquals(View.GONE, live.recycler_category.getVisibility());
        key(live, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, live.recycler_category.getVisibility());
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, live.recycler_category.getVisibility());
        row(live.recycler_channel, "World Report").requestFocus();
        // DPAD_CENTER on the focused row plays that channel and returns to full screen with the
        // list hidden.
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1002.ts", playing(live));
        assertEquals(View.GONE, live.recycler_channel.getVisibility());
        assertTrue(live.is_full);
    }

    @Test
    public void upDownAndNumberKeysZap() {
        LiveActivity live = openLive();
        row(live.recycler_channel, "City News").performClick();
        // In News, City News is 1001, World Report 1002 and Business Daily 1003. DOWN goes 1001 to
        // 1002; UP goes back to 1001, and a second UP wraps around to 1003.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("1002.ts", playing(live));
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("1003.ts", playing(live));
        key(live, KeyEvent.KEYCODE_2);
        // The 3000 ms idle covers the wait after a digit before the channel with number 2, World
        // Report, is tuned.
        idle(3000);
        assertEquals("1002.ts", playing(live));
    }

    @Test
    public void infoBarShowsTheProgrammeOnAirFromTheShortEpg() {
        LiveActivity live = openLive();
        row(live.recycler_channel, "City News").performClick();
        String[] titles = {"World Today", "Markets", "Interview Hour"};
        // Read before the key press, and either value is accepted, so the test still passes when a
        // half-hour boundary falls between the two reads.
        String before = onAirNow(titles);
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, live.ly_control.getVisibility());
        waitFor("now playing", () -> live.txt_current_program.getText().length() > 0);
        String shown = live.txt_current_program.getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(onAirNow(titles)));
        assertEquals("World Report", live.txt_channel_name.getText().toString());
        // After 5000 ms with no keys, the control bar has to hide on its own.
        idle(5000);
        assertEquals(View.GONE, live.ly_control.getVisibility());
        liveController.pause().stop().destroy();
        // Message 0 on Live's handler must not still be pending after the destroy.
        assertFalse(live.handler.hasMessages(0)); // no ticker keeps running the closed screen
    }

    @Test
    public void favouriteToggleFromTheChannelMenu() {
        LiveActivity live = openLive();
        menu(live, "World Report", "Add to favourite");
        // Waits on the stored Realm flag, since the favourite change may be saved after the click
        // has returned.
        waitFor("favourite", () -> channel("World Report").is_favorite());
        assertEquals(Arrays.asList("World Report"), new PreferenceHelper(live).getSharedPreferenceLiveFavChannels());
        row(live.recycler_category, "Favorites").performClick();
        idle(300);
        // With Favorites selected the list shows just World Report, and removing it from there has
        // to empty the list right away.
        assertEquals(1, live.epgChannels.size());
        menu(live, "World Report", "Remove from favourite");
        waitFor("removed", () -> !channel("World Report").is_favorite());
        assertEquals(0, live.epgChannels.size());
    }

    @Test
    public void aLockedChannelAsksForThePinAndRefusesAWrongOne() {
        LiveActivity live = openLive();
        // Once the channel is locked, selecting it opens the PIN dialog instead of playing it.
        menu(live, "World Report", "Lock");
        waitFor("locked", () -> channel("World Report").is_locked());
        row(live.recycler_channel, "World Report").performClick();
        idle(100);
        EditText pin = field(dialogView());
        pin.setText("1234");
        click(live, "OK");
        assertEquals("Incorrect PIN code", ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows a toast and keeps City News playing; the same dialog stays open, so
        // the same field is typed into again below.
        assertEquals("1001.ts", playing(live));
        pin.setText("0000");
        click(live, "OK");
        assertEquals("1002.ts", playing(live));
        // Tuning the locked channel by its number, 2, has to open the lock dialog too.
        key(live, KeyEvent.KEYCODE_2); // its number asks too
        idle(3000);
        assertTrue(((DialogFragment) live.getSupportFragmentManager().findFragmentByTag("fragment_channel_lock")).getDialog().isShowing());
    }

    @Test
    public void channelMenuRenamesNumbersPinsAndAddsToAGroup() {
        LiveActivity live = openLive();
        menu(live, "Business Daily", "Pin to top");
        // Pin to top moves the channel to index 0 of the current list.
        assertEquals("Business Daily", live.epgChannels.get(0).getName());
        menu(live, "Business Daily", "Change number");
        field(dialogView()).setText("3");
        click(live, "Save");
        // Channel numbers start at 1, so number 3 puts the channel at index 2.
        assertEquals("Business Daily", live.epgChannels.get(2).getName());
        menu(live, "City News", "Rename");
        field(dialogView()).setText("City One");
        click(live, "Save");
        assertTrue(texts(live.recycler_channel).contains("City One"));
        // A group is written straight into preferences so that Add to group has exactly one choice
        // to offer.
        new PreferenceHelper(live).setSharedPreferenceMyGroupCategory(Arrays.asList("Evening"));
        menu(live, "World Report", "Add to group");
        click(live, "Evening");
        assertEquals(Arrays.asList("World Report"), new PreferenceHelper(live).getSharedPreferenceMyGroupChannels("Evening"));
    }

    @Test
    public void searchScreenReturnsTheChosenChannel() {
        LiveActivity live = openLive();
        live.btn_search.performClick();
        Intent request = shadowOf(live).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("is_live", false));
        // Live releases its player while the search screen is open.
        assertEquals(null, live.player);
        SearchActivity search = start(SearchActivity.class, request);
        search.et_search.setText("foot");
        idle(100);
        // Only one channel name contains "foot", so that one row shows.
        assertEquals(1, search.channelAdapter.getItemCount());
        row(search.recycler_channel, "Football Live").performClick();
        assertTrue(search.isFinishing());
        // Robolectric does not send results back by itself, so the result the search screen set is
        // handed to Live here.
        shadowOf(live).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(live.is_full);
        // Taking the search result moves Live to the channel's category, Sports, plays it and goes
        // full screen.
        assertEquals("Sports", live.categoryModels.get(live.category_pos).getName());
        assertEquals("1006.ts", playing(live));
    }

    @Test
    public void catchUpScreenPlaysAProgrammeFromTheArchive() {
        LiveActivity live = openLive();
        live.btn_catch_up.performClick();
        Intent request = shadowOf(live).getNextStartedActivityForResult().intent;
        CatchUpActivity catchUp = start(CatchUpActivity.class, request);
        // The programme list loads in the background, so the test waits until it has entries
        // before checking that all 8 are there.
        waitFor("programmes", () -> catchUp.epgList.size() > 0);
        idle(100);
        assertEquals(8, catchUp.epgList.size());
        assertTrue(texts(catchUp.recycler_catch_up).contains("City Talk"));
        catchUp.recycler_catch_up.getChildAt(0).performClick();
        String url = catchUp.player.getCurrentMediaItem().localConfiguration.uri.toString();
        // The archive URL carries the login, a date-and-time stamp and the stream 1001.ts under
        // /timeshift/.
        assertTrue(url, url.matches(".*/timeshift/demo/demo/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/1001\\.ts"));
        catchUp.finish();
        shadowOf(live).receiveResult(request, shadowOf(catchUp).getResultCode(), shadowOf(catchUp).getResultIntent());
        assertEquals("1001.ts", playing(live));
    }

    @Test
    public void groupsScreenCreatesRenamesAndDeletesGroups() {
        LiveActivity live = openLive();
        row(live.recycler_category, "Add group").performClick();
        Intent request = shadowOf(live).getNextStartedActivityForResult().intent;
        AddGroupActivity groups = start(AddGroupActivity.class, request);
        groups.et_group.setText("Evening");
        groups.btn_add.performClick();
        groups.et_group.setText("Kids Club");
        groups.btn_add.performClick();
        // Rename and Delete act on the first row that shows that text, which is the first group
        // added, Evening.
        click(groups, "Rename");
        field(dialogView()).setText("Morning");
        click(groups, "Save");
        PreferenceHelper preferences = new PreferenceHelper(groups);
        assertEquals(Arrays.asList("Morning", "Kids Club"), preferences.getSharedPreferenceMyGroupCategory());
        // The user's groups come after the fixed and server categories in the stored category
        // list, so the first group sits at index 5 and the second at index 6.
        assertEquals("Morning", preferences.getSharedLiveCategoryModels().get(5).getName());
        assertEquals("7000", preferences.getSharedLiveCategoryModels().get(6).getId());
        click(groups, "Delete");
        click(groups, "Delete");
        assertEquals(Arrays.asList("Kids Club"), preferences.getSharedPreferenceMyGroupCategory());
        // After Evening is deleted, Kids Club moves to index 5 and the test expects its id to be
        // "6000", not the "7000" it had at index 6.
        assertEquals("6000", preferences.getSharedLiveCategoryModels().get(5).getId());
        groups.finish();
        shadowOf(live).receiveResult(request, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        idle(300);
        // Once the groups screen's result is received, Live's category list shows the remaining
        // group and playback of 1001 is still running.
        assertTrue(texts(live.recycler_category).contains("Kids Club"));
        assertEquals("1001.ts", playing(live));
    }

    @Test
    public void playbackReleasedOnStopStartsAgainWhenTheScreenComesBack() {
        LiveActivity live = openLive();
        liveController.pause().stop();
        // Stopping the screen releases the player, and restart plus resume has to build it again
        // on the same channel.
        assertEquals(null, live.player);
        liveController.restart().resume();
        assertEquals("1001.ts", playing(live));
    }

    @Test
    public void audioAndSubtitleTrackDialogs() {
        LiveActivity live = openLive();
        // The track dialogs need the player's mapped track info, so the test waits until the first
        // stream has reported its tracks.
        waitFor("tracks", () -> live.trackSelector.getCurrentMappedTrackInfo() != null);
        live.image_audio.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(dialogView()).toString(), texts(dialogView()).contains("Audio track"));
        ShadowDialog.getLatestDialog().dismiss();
        live.image_subtitle.performClick();
        assertTrue(texts(dialogView()).toString(), texts(dialogView()).contains("Subtitle"));
    }

    @Test
    public void aStreamErrorFailsOverToTheMirrorThenRetriesAndShowsTheOfflinePicture() {
        LiveActivity live = openLive();
        // Only the host and port are compared, so the channel part of the path does not matter for
        // spotting a switch of server.
        String main = Uri.parse(live.content_url).getEncodedAuthority();
        server.down(main);
        row(live.recycler_channel, "World Report").performClick();
        waitFor("failover", () -> !Uri.parse(live.content_url).getEncodedAuthority().equals(main));
        String mirror = Uri.parse(live.content_url).getEncodedAuthority();
        assertEquals("1002.ts", playing(live));
        // The failover also saves the mirror as the server URL, so later requests go to the
        // mirror.
        assertEquals("http://" + mirror, new PreferenceHelper(live).getSharedPreferenceServerUrl());
        assertEquals(View.GONE, live.image_def.getVisibility());
        // With both hosts down, Live counts 4 errors, shows the offline picture and releases its
        // player.
        server.down(main, mirror);
        row(live.recycler_channel, "City News").performClick();
        waitFor("offline picture", () -> live.image_def.getVisibility() == View.VISIBLE);
        assertEquals(4, live.error_count);
        assertEquals(null, live.player);
    }

    @Test
    public void favouriteKeyShowsWhatItDid() {
        LiveActivity live = openLive();
        // The yellow key marks the channel that is playing, City News, as a favourite and says so
        // in a toast.
        key(live, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("Channel added to favorites", ShadowToast.getTextOfLatestToast());
        waitFor("favourite", () -> channel("City News").is_favorite());
    }

    @Test
    public void resultScreensRefuseWhatTheRulesRefuse() {
        LiveActivity live = openLive();
        menu(live, "Business Daily", "Lock");
        waitFor("locked", () -> channel("Business Daily").is_locked());
        live.btn_search.performClick();
        SearchActivity search = start(SearchActivity.class, shadowOf(live).getNextStartedActivityForResult().intent);
        search.et_search.setText("business");
        idle(100);
        // The search screen asks for the PIN of a locked channel, and a wrong PIN keeps it open
        // instead of returning a result.
        row(search.recycler_channel, "Business Daily").performClick();
        idle(100);
        field(dialogView()).setText("1111");
        click(search, "OK");
        assertEquals("Incorrect PIN code", ShadowToast.getTextOfLatestToast());
        assertTrue(!search.isFinishing());

        // Built with a plain intent, not one Live started for a result, because only the input
        // checks are tested here.
        AddGroupActivity groups = start(AddGroupActivity.class, new Intent(live, AddGroupActivity.class));
        groups.btn_add.performClick();
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        groups.et_group.setText("Evening");
        groups.btn_add.performClick();
        groups.et_group.setText("Evening");
        groups.btn_add.performClick();
        assertEquals("A group with this name already exists", ShadowToast.getTextOfLatestToast());
        // The duplicate name is refused, so only the first Evening is stored.
        assertEquals(Arrays.asList("Evening"), new PreferenceHelper(groups).getSharedPreferenceMyGroupCategory());
    }
}
