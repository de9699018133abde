package com.fenvozo.livestore.models;

/**
 * The server part ("server_info") of the Xtream login answer: the server's clock, as Unix
 * seconds and as its local wall-clock time "yyyy-MM-dd HH:mm:ss".
 */
public class ServerModel {
    private long timestamp_now;
    private String time_now;

    public long getTimestamp_now() {
        return timestamp_now;
    }

    public String getTime_now() {
        return time_now;
    }
}
