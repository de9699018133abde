package com.fenvozo.livestore.models;

import io.realm.RealmObject;

/**
 * An episode from an M3U playlist. series_name groups episodes into series; the series takes
 * its category and icon from its first episode.
 */
public class EpisodeModel extends RealmObject {
    private String name;
    private String series_name;
    private String stream_icon;
    private String category_name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries_name() {
        return series_name;
    }

    public void setSeries_name(String series_name) {
        this.series_name = series_name;
    }

    public String getStream_icon() {
        return stream_icon;
    }

    public void setStream_icon(String stream_icon) {
        this.stream_icon = stream_icon;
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

    public void setUrl(String url) {
        this.url = url;
    }
}
