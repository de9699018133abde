/*
 * Summarizes one stream JSON for ranking: concatenated name, title and description text, a byte
 * size from behaviorHints, and a resolution guessed from that text.
 */
package com.cytevan.supreme;

import java.util.Locale;

import org.json.JSONObject;

public final class PluginSource {
    /**
     * 10,000,000,000 bytes.
     */
    public static final long MAX_BYTES = 10000000000L;
    public final JSONObject stream; public long videoBytes; public long resolution; public String info;
    public String provider;
    /**
     * Missing fields read as empty strings, so info always has two spaces.
     */
    public PluginSource(String provider,JSONObject stream){this.stream=stream;this.provider=provider;info=stream.optString("name")+" "+stream.optString("title")+" "+stream.optString("description");
        JSONObject hints=stream.optJSONObject("behaviorHints");videoBytes=hints==null?0:hints.optLong("videoSize");
        // Checked in order: "2160" or any-case "4k" gives 2160, then "1080", then "720", else 480.
        // "4K 1080p" gives 2160.
        resolution=info.contains("2160")||info.toLowerCase(Locale.ROOT).contains("4k")?2160:info.contains("1080")?1080:info.contains("720")?720:480;
    }
}
