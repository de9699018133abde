package com.cytevan.supreme;

import static com.cytevan.supreme.StartupPlaylistActivityTest.addPlaylist;
import static com.cytevan.supreme.StartupPlaylistActivityTest.click;
import static com.cytevan.supreme.StartupPlaylistActivityTest.start;
import static com.cytevan.supreme.StartupPlaylistActivityTest.texts;
import static com.cytevan.supreme.StartupPlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandinServer;

/** The connect job, in a JVM of its own: the app keeps its connection state in static fields. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartupConnectTest {
    private StandinServer server;

    @Before
    public void setUp() {
        server = StandinServer.start(0);
        com.PanelUrl._panelUrl = server.baseUrl() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void connectLoadsTheLibraryAndOpensHome() {
        StartupPlaylistActivity activity = start();
        addPlaylist(activity, "demo", "demo");
        click(activity, "Standin TV");
        click(activity, "Connect");
        android.content.Intent[] home = new android.content.Intent[1];
        try {
            waitFor("home", () -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            throw new AssertionError(texts(activity.getWindow().getDecorView()) + " / " + (d == null ? "" : texts(d.getWindow().getDecorView())), e);
        }
        assertEquals(com.fenvozo.livestore.activities.HomeActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(home[0].getBooleanExtra("nav_home", false));
        assertTrue(activity.isFinishing());
        io.realm.Realm library = io.realm.Realm.getDefaultInstance();
        assertEquals(9, library.where(com.fenvozo.livestore.models.EPGChannel.class).count());
        assertEquals(5, library.where(com.fenvozo.livestore.models.MovieModel.class).count());
        assertEquals(4, library.where(com.fenvozo.livestore.models.SeriesModel.class).count());
        library.close();
    }

}
