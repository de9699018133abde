/*
 * Supplies the fixed English texts the screens show: each is a private field set by its
 * initializer and read back through a getter of the matching name, and no setter exists, so a new
 * instance holds exactly these strings. None of the texts carries a format placeholder, so callers
 * show them as they are. Fields and getters both run in alphabetical order of key, which gives a
 * new text one place in each list.
 */
package com.fenvozo.livestore.models;

/**
 * The texts the screens show, in English.
 */
public class WordModels {
    /**
     * Initializers run at construction, so every instance starts with the same wording, and
     * changing a text here changes it everywhere its getter is called.
     */
    private String account_expired = "Your account has expired";
    private String add_correct_alert = "Please add a correct playlist address";
    private String add_group = "Add group";
    private String add_to_favorite = "Add to favorite";
    private String all = "All";
    private String audio_track = "Audio track";
    private String catch_up = "Catch up";
    /**
     * The channel_ texts confirm an action already taken on a channel, such as adding it to
     * favourites or locking it, rather than asking for one.
     */
    private String channel_added_to_fav = "Channel added to favorites";
    private String channel_locked = "Channel locked";
    private String channel_locked_default = "This channel is locked by default";
    private String channel_removed_from_fav = "Channel removed from favorites";
    private String channel_unlocked = "Channel unlocked";
    private String epg = "EPG";
    private String favorite = "Favorites";
    private String home = "Home";
    private String live_tv = "Live TV";
    private String lock = "Lock";
    private String movies = "Movies";
    private String next_channel = "Next channel";
    /**
     * The no_ texts report an empty result: no audio tracks, channels, EPG, information or
     * subtitles to show.
     */
    private String no_audio = "No audio tracks available";
    private String no_channels = "No channels found";
    private String no_epg_avaliable = "No EPG available";
    private String no_information = "No information";
    private String no_subtitle = "No subtitles available";
    /**
     * pin_incorrect answers a wrong entry at the prompt whose request is put_pin_code.
     */
    private String pin_incorrect = "Incorrect PIN code";
    private String previous_channel = "Previous channel";
    private String put_pin_code = "Please enter the PIN code";
    private String recently_viewed = "Recently viewed";
    private String remove_favorites = "Remove from favorites";
    private String resume_to_watch = "Resume to watch";
    private String search = "Search";
    private String series = "Series";
    private String str_no_lock_channels = "No locked channels";
    private String subtitle = "Subtitle";
    /**
     * This one text names both the address and the login details, so it fits a playlist that
     * failed for either reason.
     */
    private String user_incorrect = "The playlist could not be loaded. Check the address and login details";

    /**
     * Each getter returns its field as is, with no null check or fallback, and no getter formats
     * or joins texts.
     */
    public String getAccount_expired() {
        return account_expired;
    }

    public String getAdd_correct_alert() {
        return add_correct_alert;
    }

    public String getAdd_group() {
        return add_group;
    }

    public String getAdd_to_favorite() {
        return add_to_favorite;
    }

    public String getAll() {
        return all;
    }

    public String getAudio_track() {
        return audio_track;
    }

    public String getCatch_up() {
        return catch_up;
    }

    public String getChannel_added_to_fav() {
        return channel_added_to_fav;
    }

    public String getChannel_locked() {
        return channel_locked;
    }

    public String getChannel_locked_default() {
        return channel_locked_default;
    }

    public String getChannel_removed_from_fav() {
        return channel_removed_from_fav;
    }

    public String getChannel_unlocked() {
        return channel_unlocked;
    }

    public String getEpg() {
        return epg;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getHome() {
        return home;
    }

    public String getLive_tv() {
        return live_tv;
    }

    public String getLock() {
        return lock;
    }

    public String getMovies() {
        return movies;
    }

    public String getNext_channel() {
        return next_channel;
    }

    public String getNo_audio() {
        return no_audio;
    }

    public String getNo_channels() {
        return no_channels;
    }

    public String getNo_epg_avaliable() {
        return no_epg_avaliable;
    }

    public String getNo_information() {
        return no_information;
    }

    public String getNo_subtitle() {
        return no_subtitle;
    }

    public String getPin_incorrect() {
        return pin_incorrect;
    }

    public String getPrevious_channel() {
        return previous_channel;
    }

    public String getPut_pin_code() {
        return put_pin_code;
    }

    public String getRecently_viewed() {
        return recently_viewed;
    }

    public String getRemove_favorites() {
        return remove_favorites;
    }

    public String getResume_to_watch() {
        return resume_to_watch;
    }

    public String getSearch() {
        return search;
    }

    public String getSeries() {
        return series;
    }

    public String getStr_no_lock_channels() {
        return str_no_lock_channels;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the stored English text; nothing in this class looks up a text by language code.
     */
    public String getUser_incorrect() {
        return user_incorrect;
    }
}
