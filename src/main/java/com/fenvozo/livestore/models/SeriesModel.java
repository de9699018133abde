/*
 * Holds one series row as an object stored by Realm, whose accessors read and write the fields
 * with no checks and no defaults beyond Java's own: strings start null, the flags false and the
 * positions 0. Callers can change only the name, the icon, the category name, the favourite and
 * recent flags and the two positions; every other field keeps the value it arrived with.
 */
package com.fenvozo.livestore.models;

import io.realm.RealmObject;

/**
 * A series, as the Xtream get_series list returns it (cover is its poster), or as grouped from
 * M3U episodes (then stream_icon and category_name come from the first episode).
 * season_pos and episode_pos are where the user last stopped.
 */
public class SeriesModel extends RealmObject {
    /**
     * num, series_id, cover, category_id and url have no setters here, so they get values only
     * when the fields are filled directly, as by JSON parsing.
     */
    private String num;
    private String name;
    private String series_id;
    private String cover;
    private String stream_icon;
    private String category_id;
    private String category_name;
    private String url;
    private boolean is_favorite;
    private boolean is_recent;
    private int season_pos;
    private int episode_pos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries_id() {
        return series_id;
    }

    public String getCover() {
        return cover;
    }

    public String getStream_icon() {
        return stream_icon;
    }

    public void setStream_icon(String stream_icon) {
        this.stream_icon = stream_icon;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getUrl() {
        return url;
    }

    public boolean is_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    /**
     * is_recent is set apart from the positions, so clearing it leaves season_pos and episode_pos
     * as they were.
     */
    public boolean is_recent() {
        return is_recent;
    }

    public void setIs_recent(boolean is_recent) {
        this.is_recent = is_recent;
    }

    public int getSeason_pos() {
        return season_pos;
    }

    public void setSeason_pos(int season_pos) {
        this.season_pos = season_pos;
    }

    public int getEpisode_pos() {
        return episode_pos;
    }

    public void setEpisode_pos(int episode_pos) {
        this.episode_pos = episode_pos;
    }
}
