package com.fenvozo.livestore.helper;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.fenvozo.livestore.models.WordModels;

import java.util.List;

/** Derived values: the screen texts, time format, Xtream stream URLs and XUI credentials. */
public class GetSharedInfo {

    /** The texts the screens show. */
    public static WordModels getWordModel(Context context) {
        return new WordModels();
    }

    /** The format chosen in Settings, else "HH:mm" or "hh:mm a" following the device's 24-hour setting. */
    public static String getCurrentTimeFormat(Context context) {
        String chosen = new PreferenceHelper(context).getSharedPreferenceTimeFormat();
        if (!chosen.isEmpty()) return chosen;
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
    }

    /** Xtream live URL: server/live/user/password/streamId.format. */
    public static String getLiveChannelUrl(String server, String user, String password, String streamId, String format) {
        String base = server == null ? "" : server;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/live/" + Uri.encode(user) + "/" + Uri.encode(password) + "/" + streamId + "." + format;
    }

    /** Xtream movie URL: server/movie/user/password/streamId.extension. */
    public static String getMovieUrl(String server, String user, String password, String streamId, String extension) {
        return getStreamUrl(server, "movie", user, password, streamId, extension);
    }

    /** Xtream episode URL: server/series/user/password/episodeId.extension. */
    public static String getEpisodeUrl(String server, String user, String password, String episodeId, String extension) {
        return getStreamUrl(server, "series", user, password, episodeId, extension);
    }

    private static String getStreamUrl(String server, String kind, String user, String password, String id, String extension) {
        String base = server == null ? "" : server;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + kind + "/" + Uri.encode(user) + "/" + Uri.encode(password) + "/" + id + "."
                + (extension == null || extension.isEmpty() ? "mp4" : extension);
    }

    /**
     * The user name of an XUI playlist address: its username query value, else the first path
     * segment after an optional "playlist" segment (…/playlist/user/password/m3u_plus).
     */
    public static String getXUIUsername(String url) {
        return credential(url, "username", 0);
    }

    /** The password of an XUI playlist address, found the same way as the user name. */
    public static String getXUIPassword(String url) {
        return credential(url, "password", 1);
    }

    private static String credential(String url, String key, int index) {
        Uri uri = Uri.parse(url.trim());
        String value = uri.getQueryParameter(key);
        if (value != null) return value;
        List<String> segments = uri.getPathSegments();
        int start = !segments.isEmpty() && segments.get(0).equalsIgnoreCase("playlist") ? 1 : 0;
        return start + index < segments.size() ? segments.get(start + index) : "";
    }
}
