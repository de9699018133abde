// Stand-in for the sports panel and its broadcasters service, written for this project (not part of
// the app): https://panel.example/api/sports.php, served through Https from stubs/standin-data/sports.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /api/sports.php: {"matches":[{league, home, away, time, status}]}.
 * GET /api/sports.php?home=&away=: {"home", "away", "broadcasters":[channel names]}, empty for a
 * match it does not know.
 */
public final class SportsPanel {
    private SportsPanel() { }

    /** Serves panel.example from now on. */
    public static void serve() {
        Https.route("panel.example", SportsPanel::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"/api/sports.php".equals(ex.getRequestURI().getPath())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            JsonArray matches = JsonParser.parseString(new String(Files.readAllBytes(
                    StandinServer.dataDir().resolve("sports.json")), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("matches");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject out = new JsonObject();
            if (q.containsKey("home") || q.containsKey("away")) {
                out.addProperty("home", q.getOrDefault("home", ""));
                out.addProperty("away", q.getOrDefault("away", ""));
                JsonArray broadcasters = new JsonArray();
                for (JsonElement m : matches) {
                    JsonObject match = m.getAsJsonObject();
                    if (match.get("home").getAsString().equalsIgnoreCase(q.getOrDefault("home", ""))
                            && match.get("away").getAsString().equalsIgnoreCase(q.getOrDefault("away", ""))) {
                        broadcasters = match.getAsJsonArray("broadcasters");
                    }
                }
                out.add("broadcasters", broadcasters);
            } else {
                for (JsonElement m : matches) m.getAsJsonObject().remove("broadcasters");
                out.add("matches", matches);
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
