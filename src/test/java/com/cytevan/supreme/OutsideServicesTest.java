/*
 * Checks three things the app reaches outside itself for: the notice the playlist screen shows,
 * the report Home sends when reloading, and speech input for text fields. NoticePanel and
 * ReportServer are routed in a static block so they are in place before any screen in this class
 * makes a request. StandinServer handles the playlist login as in the other suites, and every test
 * starts from startWithServer. tearDown destroys the Home controller if a test built one, then
 * closes the startup screens.
 */
package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.closeAll;
import static com.cytevan.supreme.StartupPlaylistActivityTest.fields;
import static com.cytevan.supreme.StartupPlaylistActivityTest.find;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.activities.HomeActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.NoticePanel;
import standin.ReportServer;
import standin.StandinServer;

/** The notice panel, the DNS report and voice input: the app's reach outside itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class OutsideServicesTest {
    // The notice is fetched once per process when the first notice view is built, then again by
    // every later view and re-check while nothing is cached; routed before this class's screens.
    static {
        NoticePanel.route();
        ReportServer.route();
    }

    private static StandinServer server;
    private ActivityController<HomeActivity> home;

    private static StartupPlaylistActivity startWithServer() {
        // The server is kept for the whole class and reset before each test, and the panel address
        // points at it before the startup screen is built.
        if (server == null) server = StandinServer.start(0);
        server.reset();
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
        return StartupPlaylistActivityTest.start();
    }

    @After
    public void tearDown() {
        // Null in the tests that never open Home.
        if (home != null) home.destroy();
        closeAll();
    }

    @Test
    public void noticeShowsOnThePlaylistScreen() {
        StartupPlaylistActivity activity = startWithServer();
        TextView title = activity.findViewById(R.id.notiTitle);
        // contentEquals compares the String with the CharSequence that getText returns.
        waitFor("notice", () -> NoticePanel.TITLE.contentEquals(title.getText()));
        assertEquals(NoticePanel.CONTENT, ((TextView) activity.findViewById(R.id.notiContent)).getText().toString());
        assertEquals(NoticePanel.BANNER, ((TextView) activity.findViewById(R.id.txt_playlist_banner)).getText().toString());
    }

    @Test
    public void reloadReportsBothServersToTheReportServer() throws Exception {
        StartupPlaylistActivity activity = startWithServer();
        addPlaylist(activity, "demo", "demo");
        Intent intent = StartupConnectTest.connect(activity);
        closeAll();
        // ReportServer keeps reports across tests, so only those that arrive after this count
        // belong to this reload.
        int before = ReportServer.reports().size();
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home.get().findViewById(R.id.ly_reload).performClick();
        waitFor("report", () -> ReportServer.reports().size() > before);
        // Waiting for reloading to clear lets Home finish its reload before tearDown destroys it.
        waitFor("reload", () -> !HomeActivity.reloading);

        // Both servers are reported by endpoint; the one the login went to answered.
        JSONArray results = new JSONObject(ReportServer.reports().get(before)).getJSONArray("results");
        // The URL the login used, in the same form as the report's entries: the saved server_url
        // plus "/get.php".
        String chosen = home.get().getSharedPreferences("PREF", 0).getString("server_url", "") + "/get.php";
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject probe = results.getJSONObject(i);
            urls.add(probe.getString("url"));
            // Only the server the login used must have answered; the other probe may report either
            // result.
            if (probe.getString("url").equals(chosen)) assertEquals(results.toString(), 1, probe.getInt("ok"));
        }
        // Keeps the colon with the port: an address ending ":41234" gives ":41234".
        String port = server.baseUrl().substring(server.baseUrl().lastIndexOf(':'));
        java.util.Collections.sort(urls);
        assertEquals(Arrays.asList("http://127.0.0.1" + port + "/get.php", "http://localhost" + port + "/get.php"), urls);
        assertTrue(urls.contains(chosen));
    }

    /** Opens the add-playlist editor and presses Voice on its keyboard for the username field. */
    private static EditText pressVoice(StartupPlaylistActivity activity) {
        activity.findViewById(R.id.btn_playlist_add).performClick();
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText user = fields(editor, new ArrayList<>()).get(0);
        user.requestFocus();
        // Focusing and then clicking the field brings up the app's own keyboard, which has the
        // Voice key.
        user.performClick();
        find(editor, "Voice").performClick();
        // Runs the work the Voice press posted, so the recognizer request or the unavailable
        // message exists when the test checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return user;
    }

    @Test
    public void spokenPhraseLandsInTheField() {
        StartupPlaylistActivity activity = startWithServer();
        EditText user = pressVoice(activity);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Answers the recognizer with RESULT_OK and a list of one phrase, which has to end up in
        // the focused username field.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("demo"))));
        assertEquals("demo", user.getText().toString());
    }

    @Test
    public void withoutARecognizerVoiceIsUnavailable() {
        // With checkActivities on, starting an intent that no activity handles throws, as on a
        // device with no speech recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StartupPlaylistActivity activity = startWithServer();
        pressVoice(activity);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Voice input unavailable"));
    }
}
