package iptv.m3u.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an extended M3U playlist:
 * <pre>
 * #EXTM3U
 * #EXTINF:-1 tvg-id="news.uk" tvg-name="News" tvg-logo="http://x/n.png" group-title="UK",News HD
 * http://host/live/user/pass/101.ts
 * </pre>
 * Each #EXTINF line opens an item and the next line that is not a comment is its URL. Lines that
 * follow no #EXTINF (for example an HTML error page) give no items, and an #EXTINF without a URL
 * is dropped. Other directives are ignored, except #EXTGRP, which names the group when the
 * #EXTINF line has no group-title.
 */
public final class M3UParser {

    private static final String EXTINF = "#EXTINF:";
    private static final String EXTGRP = "#EXTGRP:";

    private M3UParser() {
    }

    public static List<M3UItem> parse(Reader source) throws IOException {
        BufferedReader reader = source instanceof BufferedReader ? (BufferedReader) source : new BufferedReader(source);
        ArrayList<M3UItem> items = new ArrayList<>();
        M3UItem current = null;
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Playlist reading was interrupted");
            if (first) {
                // a UTF-8 byte order mark would hide the first directive
                if (line.startsWith("\uFEFF")) line = line.substring(1);
                first = false;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.regionMatches(true, 0, EXTINF, 0, EXTINF.length())) {
                current = parseExtInf(line.substring(EXTINF.length()));
            } else if (line.regionMatches(true, 0, EXTGRP, 0, EXTGRP.length())) {
                if (current != null && isEmpty(current.getGroupTitle())) {
                    current.setGroupTitle(line.substring(EXTGRP.length()).trim());
                }
            } else if (line.startsWith("#")) {
                // #EXTM3U, #EXTVLCOPT, #KODIPROP and other directives carry nothing used here
            } else if (current != null) {
                current.setStreamURL(line);
                items.add(current);
                current = null;
            }
        }
        return items;
    }

    /**
     * Parses what follows "#EXTINF:", e.g. {@code -1 tvg-id="a" group-title="B, C",Title, Part 2}.
     * The title starts after the first comma outside quotes; attribute values may be quoted or
     * bare.
     */
    static M3UItem parseExtInf(String body) {
        M3UItem item = new M3UItem();
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) {
                comma = i;
                break;
            }
        }
        String head = comma < 0 ? body : body.substring(0, comma);
        String title = comma < 0 ? "" : body.substring(comma + 1).trim();

        int i = 0;
        int n = head.length();
        // the duration is the first token
        while (i < n && !Character.isWhitespace(head.charAt(i))) i++;
        item.setDuration(head.substring(0, i).trim());
        while (i < n) {
            while (i < n && Character.isWhitespace(head.charAt(i))) i++;
            int keyStart = i;
            while (i < n && head.charAt(i) != '=' && !Character.isWhitespace(head.charAt(i))) i++;
            String key = head.substring(keyStart, i);
            if (i >= n || head.charAt(i) != '=') continue;
            i++;
            String value;
            if (i < n && head.charAt(i) == '"') {
                int end = head.indexOf('"', i + 1);
                if (end < 0) end = n;
                value = head.substring(i + 1, end);
                i = Math.min(n, end + 1);
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(head.charAt(i))) i++;
                value = head.substring(start, i);
            }
            setAttribute(item, key.toLowerCase(), value.trim());
        }
        item.setChannelName(title.isEmpty() ? item.getTvgName() : title);
        return item;
    }

    private static void setAttribute(M3UItem item, String key, String value) {
        switch (key) {
            case "tvg-id":
                item.setTvgId(value);
                break;
            case "tvg-name":
                item.setTvgName(value);
                break;
            case "tvg-logo":
                item.setTvgLogo(value);
                break;
            case "group-title":
                item.setGroupTitle(value);
                break;
            default:
                break;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
