package com.fenvozo.livestore.remote;

import com.fenvozo.livestore.models.CatchUpEpgResponse;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.LoginResponse;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Xtream player API, relative to the panel base that RetroClass normalises. Every call sends the
 * account as the username and password query values, e.g.
 * {@code player_api.php?action=get_live_streams&username=u&password=p}.
 */
public interface APIService {

    /** Login: the reply carries user_info (status "Active" for a usable account) and server_info. */
    @GET("player_api.php")
    Call<LoginResponse> authentication(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> get_live_categories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_vod_categories")
    Call<List<CategoryModel>> get_vod_categories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_series_categories")
    Call<List<CategoryModel>> get_series_categories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> get_live_streams(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> get_vod_streams(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_series")
    Call<List<SeriesModel>> get_series(@Query("username") String username, @Query("password") String password);

    /**
     * Seasons and episodes of one series: {"seasons": [...], "info": {...}, "episodes": {"1": [{id,
     * episode_num, title, container_extension, ...}], ...}}.
     */
    @GET("player_api.php?action=get_series_info")
    Call<JsonObject> get_series_info(@Query("username") String username, @Query("password") String password,
                                     @Query("series_id") String series_id);

    /**
     * Second attempt at the live list: the same server and action as get_live_streams, asked
     * again when the first reply was empty or failed.
     */
    @GET("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> get_second_live_streams(@Query("username") String username, @Query("password") String password);

    /** Second attempt at the movie list (same action as get_vod_streams). */
    @GET("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> get_second_vod_streams(@Query("username") String username, @Query("password") String password);

    /** Second attempt at the series list (same action as get_series). */
    @GET("player_api.php?action=get_series")
    Call<List<SeriesModel>> get_second_series(@Query("username") String username, @Query("password") String password);

    /** Now/next programmes of one live stream; titles arrive base64-encoded. */
    @GET("player_api.php?action=get_short_epg")
    Call<CatchUpEpgResponse> get_short_epg(@Query("username") String username, @Query("password") String password,
                                           @Query("stream_id") String stream_id);

    /**
     * The whole EPG the server keeps for one live stream, past programmes included; those with
     * has_archive 1 can be played from the archive (the catch-up screen).
     */
    @GET("player_api.php?action=get_simple_data_table")
    Call<CatchUpEpgResponse> get_simple_data_table(@Query("username") String username, @Query("password") String password,
                                                   @Query("stream_id") String stream_id);
}
