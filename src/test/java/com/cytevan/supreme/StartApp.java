package com.cytevan.supreme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandinServer;

/**
 * Starts the app as the host would: the stand-in servers come up, the panel setting points at
 * them, and the manifest's launcher activity runs on a TV-sized screen. The screen is saved to
 * target/start.png and its texts are printed. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandinServer server = StandinServer.start(0);
        try {
            com.PanelUrl._panelUrl = server.baseUrl() + "/";
            standin.NoticePanel.route();
            standin.ReportServer.route();
            StartupPlaylistActivity activity = Robolectric.buildActivity(StartupPlaylistActivity.class).setup().get();
            StartupPlaylistActivityTest.waitFor("panel", () -> AccountStore.services(activity).length() > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + StartupPlaylistActivityTest.texts(screen));
            System.out.println("Panel servers: " + AccountStore.services(activity));
            System.out.println("Saved to target/start.png");
        } finally {
            server.stop();
        }
    }
}
