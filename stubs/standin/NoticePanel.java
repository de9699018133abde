// Stand-in for the outside notice panel (hard-coded as https://notice-panel.example), written for
// this project (not part of the app): the settings answer PanelNoticeTextView reads, with one
// notice, served through the shared HTTPS front door (Https).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * GET /api/settings.php[?status=1]: {"settings":{"note_title":…,"note_content":…,
 * "playlist_banner":…}}; anything else is 404.
 */
public final class NoticePanel {
    public static final String TITLE = "Maintenance tonight";
    public static final String CONTENT = "Servers restart at 02:00 for ten minutes.";
    public static final String BANNER = "Weekend sports in the hub";

    private NoticePanel() { }

    /** Serves https://notice-panel.example from now on. */
    public static void route() {
        Https.route("notice-panel.example", NoticePanel::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"/api/settings.php".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String body = "{\"settings\":{\"note_title\":\"" + TITLE + "\",\"note_content\":\"" + CONTENT
                    + "\",\"playlist_banner\":\"" + BANNER + "\"}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
