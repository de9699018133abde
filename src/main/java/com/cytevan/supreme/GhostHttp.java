package com.cytevan.supreme;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Blocking HTTP helpers for the sports hub page. Call them off the UI thread. */
public final class GhostHttp {
    private static final int LIMIT_MS = 15000, MAX_BYTES = 4_000_000;

    private GhostHttp() {
    }

    /** Body of a successful (2xx) GET, or null on any failure. */
    public static String get(String url) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Supreme/1");
            NetworkClients.Reply reply = NetworkClients.request(url, null, headers, LIMIT_MS, MAX_BYTES);
            return reply.code >= 200 && reply.code < 300 ? reply.text : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * TV broadcasters of a home/away match, asked from the panel's sports endpoint, the one the
     * bridge's panelSportsUrl hands the page: GET sports.php?home=…&away=…. Returns the reply only
     * when it is a JSON object, otherwise null.
     */
    public static String m3ufyBroadcasts(String home, String away) {
        String url = Uri.parse("https://panel.example/api/sports.php").buildUpon()
                .appendQueryParameter("home", home == null ? "" : home.trim())
                .appendQueryParameter("away", away == null ? "" : away.trim())
                .build().toString();
        String body = get(url);
        if (body == null) return null;
        try {
            return new JSONObject(body.trim()).toString();
        } catch (Exception notAnObject) {
            return null;
        }
    }
}
