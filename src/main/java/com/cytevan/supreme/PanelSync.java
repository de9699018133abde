package com.cytevan.supreme;

import android.content.Context;

import com.PanelUrl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Imports the panel's playlist catalogue: the servers offered when adding a playlist and the
 * endpoints of every saved account.
 */
public final class PanelSync {
    private PanelSync() {
    }

    /**
     * Blocking GET of PanelUrl._panelUrl + "dns.php". The reply must be a JSON object with a
     * "urls" or "portals" array; anything else throws, so the caller keeps the saved playlists.
     */
    public static JSONObject fetch(Context context) throws Exception {
        String base = PanelUrl._panelUrl;
        if (base == null || base.isEmpty()) throw new IOException("No panel address");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Supreme/1");
        NetworkClients.Reply reply = NetworkClients.request(base + "dns.php", null, headers, 15000, 6_000_000);
        if (reply.code != 200) throw new IOException("Panel HTTP " + reply.code);
        JSONObject body = new JSONObject(reply.text.trim());
        if (body.optJSONArray("urls") == null && body.optJSONArray("portals") == null) {
            throw new IOException("Panel reply has no playlists");
        }
        return body;
    }

    /**
     * Rebinds the saved accounts to the panel's servers and stores the server catalogue. Runs on
     * the UI thread.
     */
    public static void save(Context context, JSONObject payload) throws Exception {
        AccountStore.panel(context, payload);
    }
}
