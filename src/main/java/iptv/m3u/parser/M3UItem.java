package iptv.m3u.parser;

/**
 * One entry of an M3U playlist: the attributes of its #EXTINF line and the URL line after it.
 */
public class M3UItem {
    private String duration;
    private String tvgId;
    private String tvgName;
    private String tvgLogo;
    private String groupTitle;
    private String channelName;
    private String streamURL;

    /** The #EXTINF duration, "-1" for live streams. */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /** tvg-id: the programme guide id. */
    public String getTvgId() {
        return tvgId;
    }

    public void setTvgId(String tvgId) {
        this.tvgId = tvgId;
    }

    /** tvg-name. */
    public String getTvgName() {
        return tvgName;
    }

    public void setTvgName(String tvgName) {
        this.tvgName = tvgName;
    }

    /** tvg-logo: the icon URL. */
    public String getTvgLogo() {
        return tvgLogo;
    }

    public void setTvgLogo(String tvgLogo) {
        this.tvgLogo = tvgLogo;
    }

    /** group-title (or the #EXTGRP line): the category. */
    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /** The title after the comma of the #EXTINF line. */
    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }
}
