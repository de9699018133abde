package com.fenvozo.livestore.models;

/**
 * A movie the user stopped watching, saved in the preferences: its name, the watched percent
 * (pro), the position in ms and the TMDB id.
 */
public class ResumeModel {
    private String name;
    private int pro;
    private long last_position;
    private String tmdb_id;

    public ResumeModel() {
    }

    public ResumeModel(String name, int pro, long last_position, String tmdb_id) {
        this.name = name;
        this.pro = pro;
        this.last_position = last_position;
        this.tmdb_id = tmdb_id;
    }

    public String getName() {
        return name;
    }

    public int getPro() {
        return pro;
    }

    public long getLast_position() {
        return last_position;
    }

    public String getTmdb_id() {
        return tmdb_id;
    }
}
