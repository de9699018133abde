package com.fenvozo.livestore.models;

import io.realm.RealmObject;

/**
 * A movie, as the Xtream get_vod_streams list returns it, or as built from an M3U item (then url
 * and category_name are set). is_favorite, is_recent, pro (watched percent) and time (resume
 * position, ms) are restored from the saved favourite and resume lists after each load.
 */
public class MovieModel extends RealmObject {
    private String num;
    private String name;
    private String stream_id;
    private String stream_icon;
    private String category_id;
    private String category_name;
    private String container_extension;
    private String tmdb_id;
    private String url;
    private boolean is_favorite;
    private boolean is_recent;
    private int pro;
    private long time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStream_id() {
        return stream_id;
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

    public String getContainer_extension() {
        return container_extension;
    }

    public String getTmdb_id() {
        return tmdb_id;
    }

    public void setTmdb_id(String tmdb_id) {
        this.tmdb_id = tmdb_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean is_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public void setIs_recent(boolean is_recent) {
        this.is_recent = is_recent;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
