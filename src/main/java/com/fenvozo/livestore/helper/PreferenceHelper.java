/*
 * Each instance opens the same named preferences file, and Android hands back one shared object
 * per file name inside a process, so the many short-lived instances (RealmController.groupChannels
 * builds a new one per call) all see the same values. Setters write through apply(), getters name
 * their own default for a missing key, and lists and objects pass through one shared Gson with the
 * TypeToken constants. getList turns a missing, null or unreadable entry into a fresh empty list.
 */
package com.fenvozo.livestore.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.LoginModel;
import com.fenvozo.livestore.models.ResumeModel;
import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the app's settings in the SharedPreferences file "PREF". Values are kept as
 * booleans, numbers or strings; lists and objects are stored as Gson JSON strings. List getters
 * never return null.
 */
public class PreferenceHelper {
    /**
     * MODE_PRIVATE limits the file to this app. Renaming it starts from an empty file, so every
     * getter falls back to its default.
     */
    private static final String PREF = "PREF";

    /**
     * These key strings are what is written to disk. Changing one orphans the saved value, and the
     * matching getter then returns its default.
     */
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String SERVER_URL = "server_url";
    private static final String USER_ID = "user_id";
    private static final String LOGIN_MODELS = "login_models";
    private static final String IS_M3U = "is_m3u";
    private static final String LAST_PLAYLIST_DATE = "last_playlist_date";
    private static final String LIVE_CATEGORY = "live_category";
    private static final String VOD_CATEGORY = "vod_category";
    private static final String SERIES_CATEGORY = "series_category";
    private static final String APP_INFO_MODEL = "APP_INFO_MODEL";
    private static final String LANGUAGE_CODE = "language_code";
    private static final String CATEGORY_POS = "category_pos";
    private static final String CHANNEL_POS = "channel_pos";
    private static final String LIVE_ORDER = "live_order";
    private static final String LIVE_STREAM_FORMAT = "live_stream_format";
    private static final String UPDATE_PERIOD = "update_period";
    private static final String PARENT_PASSWORD = "parent_password";
    private static final String MY_GROUP_CATEGORY = "my_group_category";
    /**
     * A prefix, not a whole key. Each group's channels live under prefix plus group name, e.g.
     * group "Sports" uses "my_group_channels_Sports", so a group's list is found only under its
     * current name.
     */
    private static final String MY_GROUP_CHANNELS = "my_group_channels_";
    private static final String LIVE_FAV_CHANNELS = "live_fav_channels";
    private static final String LIVE_LOCK_CHANNELS = "live_lock_channels";
    private static final String VOD_FAV_NAMES = "vod_fav_names";
    private static final String SERIES_FAV_NAMES = "series_fav_names";
    private static final String RESUME_MODELS = "resume_models";
    private static final String RECENT_SERIES_NAMES = "recent_series_names";
    private static final String INVISIBLE_LIVE_CATEGORIES = "invisible_live_categories";
    private static final String INVISIBLE_VOD_CATEGORIES = "invisible_vod_categories";
    private static final String INVISIBLE_SERIES_CATEGORIES = "invisible_series_categories";
    private static final String SUBTITLE_ENABLE = "subtitle_enable";
    private static final String SUBTITLE_SIZE = "subtitle_size";
    private static final String SUBTITLE_COLOR = "subtitle_color";
    private static final String SUBTITLE_BG_COLOR = "subtitle_bg_color";
    private static final String TIME_FORMAT = "time_format";

    /**
     * Gson instances are thread-safe, so one static instance serves every helper and thread.
     */
    private static final Gson GSON = new Gson();
    /**
     * An anonymous TypeToken subclass keeps the generic element type at runtime. With it Gson
     * builds CategoryModel, ResumeModel or String elements instead of generic maps.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();
    private static final Type CATEGORY_LIST = new TypeToken<List<CategoryModel>>() {}.getType();
    private static final Type RESUME_LIST = new TypeToken<List<ResumeModel>>() {}.getType();
    private static final Type RESUME_SERIES_LIST = new TypeToken<List<ResumeSeriesModel>>() {}.getType();

    /**
     * Only read and written through the helpers below. There is no in-memory cache beyond the one
     * SharedPreferences keeps itself.
     */
    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        // The Context only locates the file; nothing else keeps a reference to it.
        preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private String getString(String key, String fallback) {
        // The fallback is returned only when the key is absent. A key stored with another type
        // (e.g. an int) makes SharedPreferences throw ClassCastException here.
        return preferences.getString(key, fallback);
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background. A getter
        // called right afterwards already sees the new value, but no write failure reaches the
        // caller.
        preferences.edit().putString(key, value).apply();
    }

    private void putJson(String key, Object value) {
        // A null value is serialised by Gson as the text "null". Reading it back gives null, which
        // getList turns into an empty list and getSharedPreferenceAppInfo returns as null.
        putString(key, GSON.toJson(value));
    }

    /** The JSON list saved under key, or an empty list when there is none or it cannot be read. */
    private <T> List<T> getList(String key, Type type) {
        try {
            // A missing key passes null to Gson, which returns null rather than throwing.
            // Malformed JSON throws and is swallowed by the catch below.
            List<T> list = GSON.fromJson(getString(key, null), type);
            // The list Gson builds is a new ArrayList. Changing it alters nothing stored until it
            // is handed to the matching setter.
            if (list != null) return list;
        } catch (Exception ignored) {
        }
        // A new list on every call, so the empty result is never shared between callers.
        return new ArrayList<>();
    }

    // Account

    public String getSharedPreferenceUsername() {
        return getString(USER_NAME, "");
    }

    public void setSharedPreferenceUsername(String value) {
        putString(USER_NAME, value);
    }

    public String getSharedPreferencePassword() {
        return getString(PASSWORD, "");
    }

    public void setSharedPreferencePassword(String value) {
        putString(PASSWORD, value);
    }

    public String getSharedPreferenceServerUrl() {
        return getString(SERVER_URL, "");
    }

    public void setSharedPreferenceServerUrl(String value) {
        putString(SERVER_URL, value);
    }

    /** The id of the profile whose catalogue is stored; "" when none. */
    public String getSharedPreferenceUserId() {
        return getString(USER_ID, "");
    }

    public void setSharedPreferenceUserId(String value) {
        putString(USER_ID, value);
    }

    public void setSharedPreferenceLoginModel(LoginModel value) {
        putJson(LOGIN_MODELS, value);
    }

    public boolean getSharedPreferenceISM3U() {
        // False until a setter stores true, so an account never marked is treated as not M3U.
        return preferences.getBoolean(IS_M3U, false);
    }

    public void setSharedPreferenceISM3U(boolean value) {
        preferences.edit().putBoolean(IS_M3U, value).apply();
    }

    /** When the catalogue was last loaded, in Unix seconds; 0 when never. */
    public long getSharedPreferenceLastPlaylistDate() {
        // The default of 0 is the only "never loaded" marker; there is no separate flag.
        return preferences.getLong(LAST_PLAYLIST_DATE, 0L);
    }

    public void setSharedPreferenceLastPlaylistDate(long value) {
        preferences.edit().putLong(LAST_PLAYLIST_DATE, value).apply();
    }

    /** How long a loaded catalogue is reused, in periods of 20 hours (default 1). */
    public int getSharedPreferenceUpdatePeriod() {
        // Only a default of 1 is supplied here. Values stored by setSharedPreferenceUpdatePeriod
        // are returned as they are, with no range check.
        return preferences.getInt(UPDATE_PERIOD, 1);
    }

    // Categories

    public List<CategoryModel> getSharedLiveCategoryModels() {
        return getList(LIVE_CATEGORY, CATEGORY_LIST);
    }

    public void setSharedPreferenceLiveCategory(List<CategoryModel> value) {
        putJson(LIVE_CATEGORY, value);
    }

    public List<CategoryModel> getSharedPreferenceVodCategory() {
        return getList(VOD_CATEGORY, CATEGORY_LIST);
    }

    public void setSharedPreferenceVodCategory(List<CategoryModel> value) {
        putJson(VOD_CATEGORY, value);
    }

    public List<CategoryModel> getSharedPreferenceSeriesCategoryModel() {
        return getList(SERIES_CATEGORY, CATEGORY_LIST);
    }

    public void setSharedPreferenceSeriesCategory(List<CategoryModel> value) {
        putJson(SERIES_CATEGORY, value);
    }

    /** Ids of the live categories the user hid. */
    public List<String> getSharedPreferenceInvisibleLiveCategories() {
        return getList(INVISIBLE_LIVE_CATEGORIES, STRING_LIST);
    }

    public void setSharedPreferenceInvisibleLiveCategories(List<String> value) {
        putJson(INVISIBLE_LIVE_CATEGORIES, value);
    }

    public List<String> getSharedPreferenceInvisibleVodCategories() {
        return getList(INVISIBLE_VOD_CATEGORIES, STRING_LIST);
    }

    public List<String> getSharedPreferenceInvisibleSeriesCategories() {
        return getList(INVISIBLE_SERIES_CATEGORIES, STRING_LIST);
    }

    /** Names of the user's own live groups, in order. */
    public List<String> getSharedPreferenceMyGroupCategory() {
        return getList(MY_GROUP_CATEGORY, STRING_LIST);
    }

    public void setSharedPreferenceMyGroupCategory(List<String> value) {
        putJson(MY_GROUP_CATEGORY, value);
    }

    /** Channel names in the user's group with the given name. */
    public List<String> getSharedPreferenceMyGroupChannels(String group) {
        // The group name is appended as given. For example, a null group becomes
        // "my_group_channels_null" through string concatenation, and "" maps to the bare prefix.
        return getList(MY_GROUP_CHANNELS + group, STRING_LIST);
    }

    public void setSharedPreferenceMyGroupChannels(String group, List<String> value) {
        putJson(MY_GROUP_CHANNELS + group, value);
    }

    // Live screen

    public int getSharedPreferenceCategoryPos() {
        // A list index, not an id. It is not checked against any list here, so a caller must bound
        // it before use.
        return preferences.getInt(CATEGORY_POS, 0);
    }

    public void setSharedPreferenceCategoryPos(int value) {
        preferences.edit().putInt(CATEGORY_POS, value).apply();
    }

    public int getSharedPreferenceChannelPos() {
        return preferences.getInt(CHANNEL_POS, 0);
    }

    public void setSharedPreferenceChannelPos(int value) {
        preferences.edit().putInt(CHANNEL_POS, value).apply();
    }

    /** Sort order of the channel lists; 0 is the user's own order. */
    public int getSharedPreferenceLiveOrder() {
        return preferences.getInt(LIVE_ORDER, 0);
    }

    public void setSharedPreferenceLiveOrder(int value) {
        preferences.edit().putInt(LIVE_ORDER, value).apply();
    }

    /** Extension of Xtream live stream URLs: "ts" (default) or "m3u8". */
    public String getSharedPreferenceLiveStreamFormat() {
        // Returned as stored. Nothing here restricts it to "ts" or "m3u8".
        return getString(LIVE_STREAM_FORMAT, "ts");
    }

    /** PIN for locked and adult channels (default "0000"). */
    public String getSharedPreferenceParentPassword() {
        // The default PIN stays in effect until setSharedPreferenceParentPassword stores another
        // value.
        return getString(PARENT_PASSWORD, "0000");
    }

    // Favourites, locks and resume points (by name, so they survive reloads)

    public List<String> getSharedPreferenceLiveFavChannels() {
        // The names are stored exactly as given, so duplicates are kept. RealmController sets the
        // matching is_favorite flag on every channel of a name.
        return getList(LIVE_FAV_CHANNELS, STRING_LIST);
    }

    public void setSharedPreferenceLiveFavChannels(List<String> value) {
        putJson(LIVE_FAV_CHANNELS, value);
    }

    public List<String> getSharedPreferenceLiveLockChannels() {
        return getList(LIVE_LOCK_CHANNELS, STRING_LIST);
    }

    public void setSharedPreferenceLiveLockChannels(List<String> value) {
        putJson(LIVE_LOCK_CHANNELS, value);
    }

    public List<String> getSharedPreferenceVodFavNames() {
        return getList(VOD_FAV_NAMES, STRING_LIST);
    }

    public void setSharedPreferenceVodFavNames(List<String> value) {
        putJson(VOD_FAV_NAMES, value);
    }

    public List<String> getSharedPreferenceSeriesFavNames() {
        return getList(SERIES_FAV_NAMES, STRING_LIST);
    }

    public void setSharedPreferenceSeriesFavNames(List<String> value) {
        putJson(SERIES_FAV_NAMES, value);
    }

    public List<ResumeModel> getSharedPreferenceResumeModel() {
        // Element order is the JSON array order that the last setter call wrote.
        return getList(RESUME_MODELS, RESUME_LIST);
    }

    public void setSharedPreferenceResumeModel(List<ResumeModel> value) {
        putJson(RESUME_MODELS, value);
    }

    public List<ResumeSeriesModel> getSharedPreferenceRecentSeriesNames() {
        return getList(RECENT_SERIES_NAMES, RESUME_SERIES_LIST);
    }

    public void setSharedPreferenceRecentSeriesNames(List<ResumeSeriesModel> value) {
        putJson(RECENT_SERIES_NAMES, value);
    }

    // Subtitles

    public boolean getSharedPreferenceSubtitleEnable() {
        // Subtitles count as enabled until the user turns them off.
        return preferences.getBoolean(SUBTITLE_ENABLE, true);
    }

    /** Subtitle text size in points. */
    public int getSharedPreferenceSubtitleSize() {
        // Any int the setter stored comes back unchanged; 12 applies only while the key is absent.
        return preferences.getInt(SUBTITLE_SIZE, 12);
    }

    /** Subtitle text colour, as Color.parseColor reads it. */
    public String getSharedPreferenceSubtitleColor() {
        return getString(SUBTITLE_COLOR, "#FFFFFF");
    }

    /** Subtitle background colour, as Color.parseColor reads it. */
    public String getSharedPreferenceSubtitleBgColor() {
        return getString(SUBTITLE_BG_COLOR, "#00000000");
    }

    // App

    /** The saved panel data, or null when there is none or it cannot be read. */
    public AppInfoModel getSharedPreferenceAppInfo() {
        try {
            // Unlike the list getters this can return null (absent key, stored "null" or bad
            // JSON), so callers must check before using the result.
            return GSON.fromJson(getString(APP_INFO_MODEL, null), AppInfoModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getSharedPreferenceLanguageCode() {
        // English is used until a language code is saved.
        return getString(LANGUAGE_CODE, "en");
    }

    public void setSharedPreferenceLanguageCode(String value) {
        putString(LANGUAGE_CODE, value);
    }

    // Settings screen

    public void setSharedPreferenceParentPassword(String value) {
        putString(PARENT_PASSWORD, value);
    }

    public void setSharedPreferenceLiveStreamFormat(String value) {
        putString(LIVE_STREAM_FORMAT, value);
    }

    /** The time pattern chosen in Settings ("hh:mm a" or "HH:mm"); "" follows the device. */
    public String getSharedPreferenceTimeFormat() {
        // The default "" is what signals "use the device setting"; any non-empty stored string is
        // returned as a pattern.
        return getString(TIME_FORMAT, "");
    }

    public void setSharedPreferenceTimeFormat(String value) {
        putString(TIME_FORMAT, value);
    }

    public void setSharedPreferenceUpdatePeriod(int value) {
        // Stored without a range check, so zero or negative periods are kept as given.
        preferences.edit().putInt(UPDATE_PERIOD, value).apply();
    }

    public void setSharedPreferenceInvisibleVodCategories(List<String> value) {
        putJson(INVISIBLE_VOD_CATEGORIES, value);
    }

    public void setSharedPreferenceInvisibleSeriesCategories(List<String> value) {
        putJson(INVISIBLE_SERIES_CATEGORIES, value);
    }

    public void setSharedPreferenceSubtitleEnable(boolean value) {
        // Writing false is what makes the default of true stop applying.
        preferences.edit().putBoolean(SUBTITLE_ENABLE, value).apply();
    }

    public void setSharedPreferenceSubtitleSize(int value) {
        preferences.edit().putInt(SUBTITLE_SIZE, value).apply();
    }

    public void setSharedPreferenceSubtitleColor(String value) {
        // The string is not checked here. A value that Color.parseColor cannot read is stored and
        // only fails where it is parsed.
        putString(SUBTITLE_COLOR, value);
    }

    public void setSharedPreferenceSubtitleBgColor(String value) {
        putString(SUBTITLE_BG_COLOR, value);
    }
}
