/*
 * Opens SettingActivity from Home's tile after the same demo/demo connect used in the other
 * suites, changes settings through its dialogs, and then checks the screens that read them, mostly
 * LiveActivity and Home. The list opened is static and cleared in tearDown; in each test that
 * reads opened.get(0), home() is the first thing that opens a screen, so index 0 is Home. rows,
 * pick, pin and save act on the dialog that is latest or found by tag, so each has to run right
 * after the dialog it targets has opened.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.fields;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.SettingActivity;
import com.fenvozo.livestore.models.EPGChannel;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.StandinServer;

/** The settings page as Home opens it, and the screens that read what it saves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SettingActivityTest {
    private static StandinServer server;
    /**
     * Static because the static helpers open and store screens in it; tearDown clears it so the
     * next test starts with an empty list.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) if (!controller.get().isDestroyed()) controller.destroy();
        opened.clear();
        StartupPlaylistActivityTest.closeAll();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Home as a connect to the stand-in server opens it, with its library loaded. */
    private static HomeActivity home() {
        if (server == null) server = StandinServer.start(0);
        server.reset();
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        StartupPlaylistActivity startup = start();
        addPlaylist(startup, "demo", "demo");
        click(startup, "Standin TV");
        click(startup, "Connect");
        Intent[] next = new Intent[1];
        waitFor("home", () -> (next[0] = shadowOf(startup).getNextStartedActivity()) != null);
        return open(HomeActivity.class, next[0]);
    }

    /** The screen Home's tile starts. */
    private static <T extends Activity> T tile(HomeActivity home, int id, Class<T> type) {
        home.findViewById(id).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Checks the class before building the screen, so a tile that starts the wrong screen
        // fails here with both class names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static SettingActivity settings(HomeActivity home) {
        return tile(home, R.id.ly_setting, SettingActivity.class);
    }

    /** The row labels of the latest list dialog. */
    private static List<String> rows() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = new ArrayList<>();
        // The items are turned into text with String.valueOf, so rows works for any adapter whose
        // items print as their labels.
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    /** Picks the row with this label in the latest list dialog. */
    private static void pick(String label) {
        // indexOf gives -1 for a label that is not listed. getChildAt(row) only finds the right
        // view while every row is laid out from the top with no scrolling, since child indexes
        // count visible rows.
        int row = rows().indexOf(label);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pin(FragmentActivity activity, String tag, String pin) {
        android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Fills the first field of the dialog that the fragment with this tag holds, then presses
        // its positive button.
        fields(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(pin);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long recent() {
        Realm library = Realm.getDefaultInstance();
        // Opens its own Realm instance and closes it in finally, so the count neither depends on
        // nor leaks an instance on the test thread.
        try { return library.where(EPGChannel.class).equalTo("is_recent", true).count(); } finally { library.close(); }
    }

    @Test
    public void pageShowsTheItems() {
        SettingActivity settings = settings(home());
        // The tag marks the settings page, so a missing page fails here before the labels are
        // checked.
        android.view.View page = settings.getWindow().getDecorView().findViewWithTag("supreme_settings");
        assertTrue(page != null);
        List<String> shown = texts(page);
        for (String name : new String[]{"Language", "Parental PIN", "Live stream format", "Time format", "Update period",
                "Hide live categories", "Hide movie categories", "Hide series categories", "Clear channel history",
                "Subtitles", "Subtitle size", "Subtitle colour", "Subtitle background", "Home theme", "Add-ons",
                "Subtitle add-ons", "App player"}) {
            assertTrue(name, shown.contains(name));
        }
    }

    @Test
    public void timeFormatShowsOnLivesProgrammeTimes() {
        HomeActivity home = home();
        SettingActivity settings = settings(home);
        click(settings, "Time format");
        pick("24 hours");
        settings.finish();
        LiveActivity live = tile(home, R.id.ly_live, LiveActivity.class);
        // Two digits, a colon and two digits, with no AM/PM part, is what the 24-hour choice must
        // produce.
        waitFor("programme time", () -> live.txt_current_time.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void updatePeriodPickedStaysChecked() {
        SettingActivity settings = settings(home());
        click(settings, "Update period");
        pick("Every 40 hours");
        click(settings, "Update period");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Reopening the dialog has to show the saved choice as the checked row.
        assertEquals("Every 40 hours", rows().get(list.getCheckedItemPosition()));
    }

    @Test
    public void subtitleAddonsOpenTheSubtitleAddonManager() {
        SettingActivity settings = settings(home());
        click(settings, "Subtitle add-ons");
        StremioActivity addons = open(StremioActivity.class, shadowOf(settings).getNextStartedActivity());
        waitFor("subtitle add-ons", () -> texts(addons.getWindow().getDecorView())
                .contains("Subtitle add-ons · available in the video subtitle picker"));
    }

    /** Home's Live tile: a column of icon and name in the cinema themes, a row in the others. */
    private static int liveTileOrientation(HomeActivity home) {
        ArrayList<android.view.View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose content description contains
        // "Live", and the first match is taken to be the tile's LinearLayout.
        home.getWindow().getDecorView().findViewWithTag("supreme_custom_home")
                .findViewsWithText(found, "Live", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return ((LinearLayout) found.get(0)).getOrientation();
    }

    @Test
    public void homeThemePickedShowsOnHome() {
        HomeActivity home = home();
        assertEquals(LinearLayout.VERTICAL, liveTileOrientation(home));
        SettingActivity settings = settings(home);
        click(settings, "Home theme");
        pick("Columns · Ocean");
        settings.finish();
        // Pausing and resuming Home makes it apply the new theme, as returning from settings
        // would.
        opened.get(0).pause().resume();
        assertEquals(LinearLayout.HORIZONTAL, liveTileOrientation(home));
    }

    @Test
    public void changedPinIsAskedByLive() {
        HomeActivity home = home();
        SettingActivity settings = settings(home);
        click(settings, "Parental PIN");
        // 1111 is refused and the dialog stays open; 0000 is accepted and opens the new-PIN entry
        // that save confirms.
        pin(settings, "fragment_lock", "1111");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pin(settings, "fragment_lock", "0000");
        fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).setText("2468");
        save();
        settings.finish();
        Realm library = Realm.getDefaultInstance();
        // Every channel is locked so that Live asks for the PIN as soon as it opens on its first
        // channel.
        library.executeTransaction(r -> { for (EPGChannel c : r.where(EPGChannel.class).findAll()) c.setIs_locked(true); });
        library.close();

        LiveActivity live = tile(home, R.id.ly_live, LiveActivity.class);
        // The old PIN 0000 is now refused and the dialog stays up; only the new PIN 2468 closes
        // it.
        pin(live, "fragment_channel_lock", "0000");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pin(live, "fragment_channel_lock", "2468");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void spokenPinLandsInThePinField() {
        SettingActivity settings = settings(home());
        click(settings, "Parental PIN");
        android.app.Dialog lock = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_lock")).getDialog();
        EditText field = fields(lock.getWindow().getDecorView(), new ArrayList<>()).get(0);
        field.performClick();
        click(settings, "Voice");
        // The Voice key starts speech recognition for a result; the phrase returned goes into an
        // entry dialog that has a copy button.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("1234"))));
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("text_entry_copy").performClick();
        ClipData copied = settings.getSystemService(ClipboardManager.class).getPrimaryClip();
        // A copied PIN has to carry the IS_SENSITIVE extra on its clip description.
        assertTrue(copied.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        click(settings, "Done");
        // Done writes the spoken text into the PIN field that was clicked.
        assertEquals("1234", field.getText().toString());
    }

    @Test
    public void hiddenCategoriesLeaveTheLiveList() {
        HomeActivity home = home();
        SettingActivity settings = settings(home);
        click(settings, "Hide live categories");
        // The dialog lists the server's live categories in their order.
        assertEquals(java.util.Arrays.asList("News", "Sports", "Kids"), rows());
        pick("Sports");
        save();
        settings.finish();
        LiveActivity live = tile(home, R.id.ly_live, LiveActivity.class);
        List<String> categories = texts(live.findViewById(R.id.recycler_category));
        assertTrue(categories.toString(), categories.contains("News") && !categories.contains("Sports"));
    }

    @Test
    public void subtitleAndStreamSettingsReachLive() throws Exception {
        HomeActivity home = home();
        SettingActivity settings = settings(home);
        click(settings, "Subtitle colour");
        pick("Yellow");
        click(settings, "Subtitles");
        pick("Off");
        click(settings, "Live stream format");
        pick("M3U8 (HLS)");
        settings.finish();
        LiveActivity live = tile(home, R.id.ly_live, LiveActivity.class);
        // The subtitle style can only be read by reflection on SubtitleView's private style field.
        java.lang.reflect.Field style = com.google.android.exoplayer2.ui.SubtitleView.class.getDeclaredField("style");
        style.setAccessible(true);
        // 0xFFFFFF00 is opaque yellow in ARGB, the colour picked above.
        assertEquals(0xFFFFFF00, ((CaptionStyleCompat) style.get(live.playerView.getSubtitleView())).foregroundColor);
        assertTrue(live.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(live.content_url, live.content_url.endsWith(".m3u8"));
    }

    @Test
    public void clearingHistoryEmptiesRecentChannelsAfterTheConfirmation() {
        HomeActivity home = home();
        LiveActivity live = tile(home, R.id.ly_live, LiveActivity.class);
        waitFor("recent channel", () -> recent() > 0);
        live.finish();
        SettingActivity settings = settings(home);
        click(settings, "Clear channel history");
        // Nothing is cleared until the confirmation is accepted.
        assertTrue(recent() > 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recent());
    }

    @Test
    public void languageSwitchesTheTexts() {
        HomeActivity home = home();
        SettingActivity settings = settings(home);
        click(settings, "Language");
        pick("العربية");
        // The choice is saved as language_code in the PREF preferences before any screen restarts.
        assertEquals("ar", settings.getSharedPreferences("PREF", 0).getString("language_code", ""));
        settings.finish();
        opened.get(0).pause().resume();
        // Home shows translated text once it has been paused and resumed.
        assertTrue(texts(home.getWindow().getDecorView()).contains("عالم الأفلام"));
    }

    @Test
    public void backReturnsHome() {
        SettingActivity settings = settings(home());
        // The page's own Back item finishes the settings screen, which returns to Home.
        click(settings, "‹ Back");
        assertTrue(settings.isFinishing());
    }
}
