package com.fenvozo.livestore.models;

/**
 * One programme of a channel's EPG (Xtream get_short_epg and get_simple_data_table). The title is
 * base64 encoded; start is the server's wall-clock time "yyyy-MM-dd HH:mm:ss"; the timestamps are
 * Unix seconds; has_archive is 1 when the server can play the programme from its archive.
 */
public class CatchUpEpg {
    private String title;
    private String start;
    private String start_timestamp;
    private String stop_timestamp;
    private int has_archive;

    public String getTitle() {
        return title;
    }

    public String getStart() {
        return start;
    }

    public String getStart_timestamp() {
        return start_timestamp;
    }

    public String getStop_timestamp() {
        return stop_timestamp;
    }

    public int getHas_archive() {
        return has_archive;
    }

    /**
     * How far the programme has run, 0 to 100, from its timestamps and the current time.
     * Missing or unreadable timestamps give 0.
     */
    public int getProgress() {
        try {
            long begin = Long.parseLong(start_timestamp.trim());
            long end = Long.parseLong(stop_timestamp.trim());
            if (end <= begin) return 0;
            long now = System.currentTimeMillis() / 1000;
            long percent = (now - begin) * 100 / (end - begin);
            return (int) Math.max(0, Math.min(100, percent));
        } catch (Exception e) {
            return 0;
        }
    }
}
