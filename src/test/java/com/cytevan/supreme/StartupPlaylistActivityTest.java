/*
 * Tests the playlist start screen and holds the helpers the other startup and hub tests import.
 * waitFor pumps the main looper until a condition holds. texts, find and fields walk the view
 * tree; click and type act as a person would; start and closeAll create and clean up screens.
 * start records each controller in a static list that closeAll empties, so a test that calls start
 * must end with closeAll. Each test here gets its own StandinServer, started before it and stopped
 * after it, with the panel URL pointed at it before any screen is built.
 */
package com.cytevan.supreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartupPlaylistActivityTest {
    /**
     * One server per test, unlike the class-wide servers of the other startup test classes.
     */
    private StandinServer server;

    @Before
    public void setUp() {
        server = StandinServer.start(0);
        // Set before start() builds the activity, because start() waits for the screen to load its
        // servers from this panel.
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
    }

    @After
    public void tearDown() {
        // closeAll runs first, so screens are destroyed while their server is still up.
        closeAll();
        server.stop();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // The 30 s limit uses wall-clock time, because idling the main looper advances
        // Robolectric's system clock, not real time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round runs 50 ms of looper time, delivering posted and delayed messages, then
            // sleeps 10 ms so background threads progress. The looper clock therefore moves about
            // five times faster than real time within the limit.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree. Only visible TextViews with text, buttons
        // included, are collected, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static View find(View view, String text) {
        // Needs an exact text match on a shown view. The search is depth-first and returns the
        // first hit, so when two views share a text, the earlier one in the tree wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds this text, on the screen or its latest dialog. */
    static void click(Activity activity, String text) {
        // A showing dialog is searched first; if it lacks the text, the activity's window is
        // searched. Only when neither has it does the call fail.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Idles the main looper so work the click posted, such as opening a dialog, has run before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<android.widget.EditText> fields(View view, List<android.widget.EditText> out) {
        // Shown EditTexts are collected in tree order, so in addPlaylist index 0 is the username
        // field and index 1 the password field.
        if (view instanceof android.widget.EditText && view.isShown()) out.add((android.widget.EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Static, so screens started through helpers called from other test classes are tracked here
     * too. A test that calls start but skips closeAll leaves its controllers for whichever test
     * calls closeAll next.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Destroys the screens a test started, as the device does once they finish or the test ends. */
    static void closeAll() {
        // Skips screens already destroyed during the test, then clears the list for the next test.
        for (ActivityController<?> controller : started) if (!controller.get().isDestroyed()) controller.destroy();
        started.clear();
    }

    static StartupPlaylistActivity start() {
        ActivityController<StartupPlaylistActivity> controller = Robolectric.buildActivity(StartupPlaylistActivity.class).setup();
        started.add(controller);
        StartupPlaylistActivity activity = controller.get();
        // Returns only after the screen has loaded its panel servers, so the server's card can be
        // looked for at once. Fails after waitFor's 30 s if none arrive.
        waitFor("panel servers", () -> AccountStore.services(activity).length() > 0);
        return activity;
    }

    static void type(View editor, android.widget.EditText field, String text) {
        // Focus comes first so the key presses go into this field.
        field.requestFocus();
        field.performClick();
        // Types by clicking the editor's own key labelled with each character. A character without
        // such a key makes find return null, and the call fails with an exception.
        for (char c : text.toCharArray()) find(editor, String.valueOf(c)).performClick();
    }

    /** Adds the panel's server with these credentials through the editor, as a person would. */
    static void addPlaylist(StartupPlaylistActivity activity, String user, String password) {
        activity.findViewById(com.fenvozo.livestore.R.id.btn_playlist_add).performClick();
        View editor = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<android.widget.EditText> inputs = fields(editor, new ArrayList<>());
        type(editor, inputs.get(0), user);
        type(editor, inputs.get(1), password);
        // Save is clicked without checking the fields; addPlaylistOnTheInlineKeyboard shows that
        // an empty field keeps the editor open with a message.
        find(editor, "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addPlaylistOnTheInlineKeyboard() throws Exception {
        StartupPlaylistActivity activity = start();
        activity.findViewById(com.fenvozo.livestore.R.id.btn_playlist_add).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View editor = dialog.getWindow().getDecorView();
        assertTrue(texts(editor).contains("Add playlist · Standin TV")); // the panel's server, synced at start
        find(editor, "Save").performClick();
        // With both fields empty, Save keeps the dialog open and asks for the username first; the
        // password message comes only once the username is filled.
        assertTrue(texts(editor).contains("Enter the username"));
        List<android.widget.EditText> inputs = fields(editor, new ArrayList<>());
        type(editor, inputs.get(0), "demo");
        find(editor, "Save").performClick();
        assertTrue(texts(editor).contains("Enter the password"));
        type(editor, inputs.get(1), "demo");
        find(editor, "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!dialog.isShowing());
        org.json.JSONObject saved = new org.json.JSONObject(activity.getSharedPreferences("PREF", 0)
                .getString("APP_INFO_MODEL", "")).getJSONArray("urls").getJSONObject(0);
        // The saved entry's URL carries the credentials as query parameters.
        assertTrue(saved.getString("url"), saved.getString("url").contains("username=demo&password=demo"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Standin TV"));
    }

    /** Connects an account the server refuses: the error card shows and Home never opens. */
    private static void refusedConnect(String user, String password) {
        StartupPlaylistActivity activity = start();
        addPlaylist(activity, user, password);
        click(activity, "Standin TV");
        click(activity, "Connect");
        // The error may show on the activity or in the latest dialog, so both are checked. The &&
        // binds tighter than ||, so the dialog branch needs a dialog before reading its texts.
        waitFor("error card", () -> texts(activity.getWindow().getDecorView()).contains("Unable to connect")
                || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unable to connect"));
        // No screen was started, so Home never opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordEndsOnTheErrorCard() {
        refusedConnect("demo", "wrong");
    }

    @Test
    public void expiredAccountEndsWithNothingLoaded() {
        refusedConnect("expired", "expired");
        // The sum is zero only if every count is, so a refused expired account leaves channels,
        // movies and series all empty.
        assertEquals(0, StartupConnectTest.count(com.fenvozo.livestore.models.EPGChannel.class)
                + StartupConnectTest.count(com.fenvozo.livestore.models.MovieModel.class)
                + StartupConnectTest.count(com.fenvozo.livestore.models.SeriesModel.class));
    }

    @Test
    public void deleteAfterTheConfirmation() throws Exception {
        StartupPlaylistActivity activity = start();
        addPlaylist(activity, "demo", "demo");
        click(activity, "Standin TV");
        click(activity, "Delete");
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Only the confirmation's positive button deletes; the saved urls list is then empty and
        // the card is gone.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new org.json.JSONObject(activity.getSharedPreferences("PREF", 0)
                .getString("APP_INFO_MODEL", "")).getJSONArray("urls").length());
        assertTrue(!texts(activity.getWindow().getDecorView()).contains("Standin TV"));
    }

    @Test
    public void editChangesThePassword() throws Exception {
        StartupPlaylistActivity activity = start();
        addPlaylist(activity, "demo", "demo");
        click(activity, "Standin TV");
        click(activity, "Edit");
        View editor = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<android.widget.EditText> inputs = fields(editor, new ArrayList<>());
        assertEquals("demo", inputs.get(0).getText().toString());
        inputs.get(1).requestFocus();
        inputs.get(1).performClick();
        // Clear empties the focused password field, so typing gives "new" and not text appended to
        // "demo".
        find(editor, "Clear").performClick();
        type(editor, inputs.get(1), "new");
        find(editor, "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.json.JSONArray saved = new org.json.JSONObject(activity.getSharedPreferences("PREF", 0)
                .getString("APP_INFO_MODEL", "")).getJSONArray("urls");
        // Still one entry, so editing replaces the saved playlist instead of adding a second one.
        assertEquals(1, saved.length());
        assertTrue(saved.getJSONObject(0).getString("url"), saved.getJSONObject(0).getString("url").contains("username=demo&password=new"));
    }

    @Test
    public void languageToggleSwitchesToArabic() {
        StartupPlaylistActivity activity = start();
        activity.findViewById(com.fenvozo.livestore.R.id.btn_playlist_lang).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(activity.getWindow().getDecorView());
        // After the toggle, AR is shown and no EN label remains visible.
        assertTrue(shown.toString(), shown.contains("AR") && !shown.contains("EN"));
    }

    @Test
    public void vpnButtonOpensTheVpnScreen() {
        StartupPlaylistActivity activity = start();
        activity.findViewById(com.fenvozo.livestore.R.id.btn_playlist_vpn).performClick();
        assertEquals(VpnActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interruptedImportIsRolledBackOnTheNextStart() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = context.getSharedPreferences("PREF", 0);
        // The value written before the guard is armed, which the rollback must bring back.
        prefs.edit().putString("user_name", "before").commit();
        PlaylistGuard guard = new PlaylistGuard(context);
        guard.prepareSwitch("catalogue-interrupted.realm");
        // Once armed, the guard stays in the state an interrupted import leaves behind; the next
        // write mimics that import's half-done change.
        guard.arm();
        prefs.edit().putString("user_name", "half-imported").commit();

        // Starting the screen must notice the armed guard and roll back: the guard clears and
        // user_name returns to "before".
        start();
        waitFor("rollback", () -> !PlaylistGuard.interrupted(context));
        waitFor("restored", () -> "before".equals(prefs.getString("user_name", "")));
    }
}
