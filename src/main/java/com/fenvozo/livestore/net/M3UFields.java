package com.fenvozo.livestore.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import iptv.m3u.parser.M3UItem;

/**
 * Field rules shared by the playlist-to-model tasks.
 */
final class M3UFields {

    /** Group of items whose #EXTINF names none; category names are never left null. */
    static final String NO_GROUP = "Uncategorized";

    /**
     * An episode marker and everything after it: "S01E02", "S1 E2", "S01.E02", "s01-e02" or
     * "1x02".
     */
    private static final Pattern EPISODE_MARKER = Pattern.compile(
            "[\\s._\\-|:]*(?:\\b[Ss]\\d{1,3}[\\s._\\-]*[Ee]\\d{1,4}|\\b\\d{1,2}[xX]\\d{1,4}\\b).*$");

    private M3UFields() {
    }

    /** The #EXTINF title, else tvg-name, else "". */
    static String title(M3UItem item) {
        String title = item.getChannelName();
        if (title == null || title.trim().isEmpty()) title = item.getTvgName();
        return title == null ? "" : title.trim();
    }

    static String group(M3UItem item) {
        String group = item.getGroupTitle();
        return group == null || group.trim().isEmpty() ? NO_GROUP : group.trim();
    }

    /**
     * The title without its episode marker: "Dark S01 E03" and "Dark.S01E03.720p" give "Dark". A
     * title without a marker is its own series.
     */
    static String seriesName(String title) {
        Matcher matcher = EPISODE_MARKER.matcher(title);
        if (matcher.find() && matcher.start() > 0) {
            String name = title.substring(0, matcher.start()).trim();
            // dotted release names ("The.Show.S01E01") read as words
            if (!name.contains(" ") && name.contains(".")) name = name.replace('.', ' ').trim();
            if (!name.isEmpty()) return name;
        }
        return title;
    }
}
