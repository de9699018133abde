/*
 * Checks whether a stream URL leads to real, playable feature media and records the result on the
 * stream JSON. available rejects trailers and samples by name and skips URLs that failed in the
 * last five minutes. It then fetches the first 4096 bytes through readSlice, which follows
 * redirects within one shared deadline. valid inspects those bytes: it follows HLS playlists to
 * their first entry through media, up to a depth limit, accepts DASH manifests and known container
 * signatures, and rejects HTML or JSON error bodies. Failure times live in SharedPreferences under
 * a UUID of the URL; markFailure writes them and failedRecently reads them.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SourceProbe {
    /**
     * Budget in milliseconds for a whole probe; available turns it into one deadline shared by
     * every redirect and nested playlist fetch.
     */
    private static final int TIMEOUT = 12000;

    /**
     * Result of one fetch: the final URL after redirects (used to resolve relative playlist
     * entries), the lowercased content type, the bytes read, and the total resource size, or 0
     * when unknown.
     */
    static final class Data {
        String url;
        String type;
        byte[] bytes;
        long size;

        Data(String url, String type, byte[] bytes, long size) {
            this.url = url;
            this.type = type;
            this.bytes = bytes;
            this.size = size;
        }
    }

    /**
     * Takes its evidence from the behaviorHints filename, then the stream filename, then the first
     * line of the description. Matches interviews, creditless openings and endings, tags like
     * "TLR-2", "sample", and official or teaser trailers as whole tokens; e.g. "Movie.Sample.mkv"
     * matches but "Samples" does not.
     */
    static boolean nonFeature(JSONObject stream) {
        JSONObject hints = stream.optJSONObject("behaviorHints");
        String evidence = hints == null ? "" : hints.optString("filename", "");
        if (evidence.isEmpty()) {
            evidence = stream.optString("filename",
                    stream.optString("description", "").split("\n")[0]);
        }
        if (Pattern.compile("(?i)(?:director|character designer).*interview"
                + "|(?:^|[ ._-])(?:creditless|ncop|nced)(?:$|[ ._-])").matcher(evidence).find()) {
            return true;
        }
        return Pattern.compile("(?i)(?:^|[\\s._-])(?:tlr[\\s._-]*[0-9]+|sample"
                + "|official[\\s._-]+trailer|teaser[\\s._-]+trailer)(?:$|[\\s._-])").matcher(evidence).find();
    }

    /**
     * A name-based UUID gives the same fixed-length key for the same URL on every run.
     */
    static String key(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static boolean failedRecently(Context context, String url) {
        long time = context.getSharedPreferences("supreme_failed_sources", Context.MODE_PRIVATE)
                .getLong(key(url), 0L);
        // A stored time of 0, the default, means no recorded failure; otherwise the URL is skipped
        // for 300000 ms, five minutes.
        return time > 0 && System.currentTimeMillis() - time < 300000;
    }

    static void markFailure(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences("supreme_failed_sources",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // With more than 128 entries, the whole store is cleared in the same edit; Android applies
        // clear before the put, so the new entry survives.
        if (preferences.getAll().size() > 128) editor.clear();
        editor.putLong(key(url), System.currentTimeMillis()).apply();
    }

    static boolean available(Context context, JSONObject stream) {
        String url = stream.optString("url");
        if (nonFeature(stream)) {
            try { stream.put("_probeFailure", "trailer/sample"); } catch (Exception ignored) { }
            return false;
        }
        if (!PluginPlaybackActivity.web(url) || failedRecently(context, url)) {
            return false;
        }
        try {
            JSONObject hints = stream.optJSONObject("behaviorHints");
            JSONObject headers = hints == null ? null : hints.optJSONObject("proxyHeaders");
            headers = headers == null ? null : headers.optJSONObject("request");
            // One deadline covers the whole probe, so redirects and nested manifest fetches all
            // share the 12-second budget.
            long deadline = System.currentTimeMillis() + TIMEOUT;
            Data data = read(url, headers, deadline);
            boolean valid = valid(data, headers, 0, deadline);
            String body = new String(data.bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
            // A direct file that claims at least 10 feature minutes but is smaller than 4000 bytes
            // per second of runtime is treated as broken. For example, 90 minutes needs at least
            // 90*60*4000 = 21,600,000 bytes. HLS and DASH manifests are excluded because their
            // size says nothing about the media.
            if (valid && data.size > 0 && stream.optInt("_featureMinutes") >= 10
                    && data.size < stream.optInt("_featureMinutes") * 60L * 4000L
                    && !body.startsWith("#EXTM3U")
                    && !body.toLowerCase(Locale.ROOT).contains("<mpd")) {
                stream.put("_probeFailure", "expired/error video");
                return false;
            }
            // Only direct files record a verified size, since a manifest's size is that of the
            // manifest itself.
            if (valid && data.size > 0 && !body.startsWith("#EXTM3U")
                    && !body.toLowerCase(Locale.ROOT).contains("<mpd")) {
                stream.put("_verifiedBytes", data.size);
            }
            return valid;
        } catch (Exception exception) {
            // Turns the exception message into a short reason: "Media HTTP 404" yields "HTTP 404",
            // timeout messages yield "timed out", and everything else yields "media unavailable".
            try {
                String message = String.valueOf(exception.getMessage());
                Matcher status = Pattern.compile("HTTP [0-9]{3}").matcher(message);
                String reason = status.find() ? status.group()
                        : message.toLowerCase(Locale.ROOT).contains("timed out")
                        ? "timed out" : "media unavailable";
                stream.put("_probeFailure", reason);
            } catch (Exception ignored) { }
            return false;
        }
    }

    /**
     * Asks for only the first 4096 bytes, which is enough for the signature and manifest checks in
     * valid.
     */
    static Data read(String url, JSONObject headers, long deadline) throws Exception {
        return readSlice(url, headers, deadline, "bytes=0-4095", 4096);
    }

    /**
     * Makes up to six requests; each one follows a redirect, retries without Range after a 416, or
     * returns. Headers are rebuilt on each request because a redirect can change the URL and its
     * host.
     */
    static Data readSlice(String url, JSONObject headers, long deadline,
                                   String range, int maximum) throws Exception {
        String originalHost = new URL(url).getHost();
        boolean useRange = true;
        for (int redirects = 0; redirects < 6; redirects++) {
            if (!PluginPlaybackActivity.web(url) || System.currentTimeMillis() >= deadline) {
                throw new IOException("Unavailable");
            }
            Map<String, String> sent = new HashMap<>();
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    // Authorization and Cookie are dropped once a redirect leaves the original
                    // host, so credentials are sent only to that host.
                    if (!originalHost.equalsIgnoreCase(new URL(url).getHost())
                            && (name.equalsIgnoreCase("Authorization")
                            || name.equalsIgnoreCase("Cookie"))) {
                        continue;
                    }
                    // Range and Accept-Encoding from the caller are ignored because the method
                    // sets its own below.
                    if (!name.equalsIgnoreCase("Range")
                            && !name.equalsIgnoreCase("Accept-Encoding")) {
                        sent.put(name, headers.optString(name));
                    }
                }
            }
            // Identity encoding keeps the body uncompressed, so valid sees raw media bytes.
            sent.put("Accept-Encoding", "identity");
            if (useRange) sent.put("Range", range);
            NetworkClients.Reply reply = NetworkClients.prefix(url, sent,
                    (int) Math.max(1, deadline - System.currentTimeMillis()), maximum);
            if (reply.code >= 300 && reply.code < 400) {
                String location = reply.header("Location");
                if (location.isEmpty() || location.equals("null")) {
                    throw new IOException("Missing redirect");
                }
                // Location is resolved against the current URL, so relative redirects work.
                url = new URL(new URL(url), location).toString();
                continue;
            }
            // A 416 means the server rejected the range; only the first 416 triggers a retry
            // without Range.
            if (reply.code == 416 && useRange) {
                useRange = false;
                continue;
            }
            if (reply.code != 200 && reply.code != 206) {
                throw new IOException("Media HTTP " + reply.code);
            }
            if (reply.bytes.length == 0) {
                throw new IOException("Empty response");
            }
            String contentRange = reply.header("Content-Range");
            long size = 0;
            // Size is the total after the slash, e.g. "bytes 0-4095/734003200" gives 734003200; a
            // "*" total fails to parse and leaves 0.
            if (contentRange.contains("/")) {
                try {
                    size = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
                } catch (Exception ignored) {
                }
            }
            // Content-Length gives the full size only on a 200, because on a 206 it covers just
            // the slice.
            if (size <= 0 && reply.code == 200) {
                try {
                    size = Long.parseLong(reply.header("Content-Length"));
                } catch (Exception ignored) {
                }
            }
            return new Data(url, reply.header("Content-Type").toLowerCase(Locale.ROOT), reply.bytes, size);
        }
        throw new IOException("Redirect limit");
    }

    /**
     * available starts at depth 0, so a master playlist (0), its first variant (1) and that
     * variant's first entry (2) can be fetched; a deeper playlist yields false.
     */
    static boolean media(String url, JSONObject headers,
                                         int manifestDepth, long deadline) throws Exception {
        if (manifestDepth > 2) {
            return false;
        }
        return valid(read(url, headers, deadline), headers, manifestDepth, deadline);
    }

    /**
     * Text checks run before byte signatures, so HTML or JSON error bodies are rejected before any
     * signature is tried.
     */
    static boolean valid(Data data, JSONObject headers,
                                         int manifestDepth, long deadline) throws Exception {
        byte[] bytes = data.bytes;
        String text = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("<html") || lower.startsWith("<!doctype html")
                || lower.startsWith("{\"error") || lower.startsWith("<error")) {
            return false;
        }
        if (text.startsWith("#EXTM3U")) {
            // A playlist that declares SAMPLE-AES encryption is rejected outright.
            if (text.contains("METHOD=SAMPLE-AES")) {
                return false;
            }
            // Only the first non-comment line is probed, resolved against data.url, and its result
            // decides the whole playlist.
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String child = new URL(new URL(data.url), line).toString();
                    return media(child, headers, manifestDepth + 1, deadline);
                }
            }
            return false;
        }
        if (lower.contains("<mpd")) {
            // DASH passes only without ContentProtection, and only when the content type mentions
            // dash or the XML declares a namespace.
            return !lower.contains("<contentprotection")
                    && (data.type.contains("dash") || lower.contains("xmlns"));
        }
        // MP4 'ftyp' box
        if (bytes.length >= 8 && bytes[4] == 'f' && bytes[5] == 't'
                && bytes[6] == 'y' && bytes[7] == 'p') {
            return true;
        }
        // Matroska/WebM EBML header
        if (bytes.length >= 4 && (bytes[0] & 255) == 0x1A && (bytes[1] & 255) == 0x45
                && (bytes[2] & 255) == 0xDF && (bytes[3] & 255) == 0xA3) {
            return true;
        }
        // MPEG-TS sync bytes
        if ((bytes[0] & 255) == 0x47 && (bytes.length < 189 || (bytes[188] & 255) == 0x47)) {
            return true;
        }
        // As a last resort, a body that starts like neither markup nor JSON is accepted when the
        // server declares a video or audio type.
        return !lower.startsWith("<") && !lower.startsWith("{")
                && (data.type.startsWith("video/") || data.type.startsWith("audio/"));
    }
}
