/*
 * Builds the series screen as two linked grids: the category list on the left decides which query
 * fills the poster grid, and typing in the search box replaces that query with a search over all
 * series. category_pos and sort_pos, kept on the activity, are the only inputs to that query
 * besides the search text. Choosing a series builds a list of seasons, each a list of {title, url}
 * pairs, from either the local Realm episodes or a server response. showEpisodes turns that list
 * into a modal, and playEpisode hands the chosen season to the player as parallel arrays.
 * wordModels must be loaded before initView, and the adapters and categoryModels must exist before
 * the first showSeries.
 */
package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevan.supreme.GlassCards;
import com.cytevan.supreme.InitialCategory;
import com.cytevan.supreme.MenuNavigation;
import com.cytevan.supreme.SettingsLayouts;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.adapter.RecyclerCategoryAdapter;
import com.fenvozo.livestore.adapter.RecyclerVodAdapter;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EpisodeModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.remote.RetroClass;
import com.fenvozo.livestore.utils.Utils;
import com.fenvozo.livestore.view.LiveVerticalGridView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.realm.RealmResults;
import kotlin.Unit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The series screen, opened by Home's Series tile and Live's Series tab: the series categories
 * (resume, all and favourites first) beside a poster grid, with search over every category as on
 * the movies screen. A click on a series lists its episodes by season, from the playlist's
 * episodes (M3U) or the server's series info (Xtream); an episode plays in SeriesPlayerActivity.
 * A long click adds the series to or removes it from the favourites.
 */
public class SeriesActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * txt_series gets no click listener, so onClick never sees it; the other three tabs leave this
     * screen.
     */
    public TextView txt_home, txt_live, txt_movie, txt_series;
    public EditText et_search;
    public LiveVerticalGridView recycler_category, recycler_series;
    public List<CategoryModel> categoryModels;
    public RecyclerCategoryAdapter categoryAdapter;
    public RecyclerVodAdapter<SeriesModel> seriesAdapter;
    /**
     * The Realm results last handed to seriesAdapter; each showSeries replaces them with a new
     * query.
     */
    public RealmResults<SeriesModel> seriesModels;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;
    /** As on the movies screen: the open category and the list order. */
    public int category_pos = 0, sort_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        // initView sets the tab labels from wordModels, so it has to run after wordModels is
        // loaded.
        initView();
        Constants.getSeriesGroupModels(preferenceHelper.getSharedPreferenceInvisibleSeriesCategories(), this);
        categoryModels = LTVApp.series_categories_filter;
        // A null filter list becomes empty, and showSeries then returns without touching the
        // adapter.
        if (categoryModels == null) categoryModels = new ArrayList<>();
        // category_pos is chosen before the adapter is built, because both the adapter's highlight
        // and the grid's selection start from it.
        category_pos = InitialCategory.first(this, categoryModels, 2);
        categoryAdapter = new RecyclerCategoryAdapter(this, categoryModels, preferenceHelper.getSharedPreferenceISM3U(), false, category_pos,
                (category, position, isClicked) -> onCategorySelected(position, isClicked));
        recycler_category.setAdapter(categoryAdapter);
        recycler_category.setSelectedPosition(category_pos);
        // The poster adapter starts with no data; showSeries fills it right after.
        seriesAdapter = new RecyclerVodAdapter<>(this, null, (series, position, isLongClicked) -> onSeriesSelected(series, isLongClicked));
        recycler_series.setAdapter(seriesAdapter);
        showSeries();
        // The top tabs and search box start unfocusable, so the D-pad begins inside the grids.
        setFocusTopView(false);
        SettingsLayouts.screen(this);
    }

    private void initView() {
        txt_home = findViewById(R.id.txt_home);
        txt_live = findViewById(R.id.txt_live);
        txt_movie = findViewById(R.id.txt_movie);
        txt_series = findViewById(R.id.txt_series);
        et_search = findViewById(R.id.et_search);
        recycler_category = findViewById(R.id.recycler_category);
        recycler_series = findViewById(R.id.recycler_series);
        txt_home.setText(wordModels.getHome());
        txt_live.setText(wordModels.getLive_tv());
        txt_movie.setText(wordModels.getMovies());
        txt_series.setText(wordModels.getSeries());
        txt_home.setOnClickListener(this);
        txt_live.setOnClickListener(this);
        txt_movie.setOnClickListener(this);
        recycler_category.setNumColumns(1);
        recycler_series.setNumColumns(5);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { showSeries(); }
        });
    }

    /** The open category's series, or the matching series of every category while searching. */
    private void showSeries() {
        // With no categories, categoryModels.get(category_pos) below would have nothing to read.
        if (categoryModels.isEmpty()) return;
        String key = et_search.getText().toString().trim();
        // A search ignores the open category: typing "lost" while the fourth category is open
        // queries a new "all_id" category with the key "lost".
        CategoryModel category = key.isEmpty() ? categoryModels.get(category_pos) : new CategoryModel("all_id", wordModels.getAll());
        seriesModels = RealmController.with().getSeriesModelsByCategory(category, key, preferenceHelper.getSharedPreferenceISM3U(), sort_pos);
        seriesAdapter.updateData(seriesModels);
    }

    private Unit onCategorySelected(int position, boolean isClicked) {
        // Moving focus onto the row that is already open does nothing; a click reloads it even
        // when it is the same row.
        if (position != category_pos || isClicked) {
            category_pos = position;
            categoryAdapter.setCategoryPosition(position);
            // Clearing the text fires afterTextChanged, which calls showSeries, so the else avoids
            // loading the list twice.
            if (et_search.length() > 0) et_search.setText("");
            else showSeries();
        }
        return Unit.INSTANCE;
    }

    private Unit onSeriesSelected(SeriesModel series, boolean isLongClicked) {
        // A long click only changes the favourite and never opens the episodes.
        if (isLongClicked) toggleFavourite(series);
        else if (preferenceHelper.getSharedPreferenceISM3U()) showM3uEpisodes(series);
        else loadSeriesInfo(series);
        return Unit.INSTANCE;
    }

    /** M3U series: the playlist's episodes of that series name, as one season. */
    private void showM3uEpisodes(SeriesModel series) {
        List<String[]> episodes = new ArrayList<>();
        for (EpisodeModel episode : RealmController.with().realm.where(EpisodeModel.class)
                .equalTo("series_name", series.getName()).findAll()) {
            episodes.add(new String[]{episode.getName(), episode.getUrl()});
        }
        List<List<String[]>> seasons = new ArrayList<>();
        seasons.add(episodes);
        // M3U gives a single season named "1" at index 0, holding the episodes in the order of the
        // Realm query.
        showEpisodes(series, Collections.singletonList("1"), seasons, 0);
    }

    /**
     * Xtream series: get_series_info lists the episodes per season number; each plays from the
     * episode URL on the account's server.
     */
    private void loadSeriesInfo(SeriesModel series) {
        String server = preferenceHelper.getSharedPreferenceServerUrl(), user = preferenceHelper.getSharedPreferenceUsername(),
                password = preferenceHelper.getSharedPreferencePassword();
        try {
            RetroClass.getAPIService(server).get_series_info(user, password, series.getSeries_id()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    // The response can arrive after the screen is closing; nothing is shown then.
                    if (isFinishing()) return;
                    JsonObject body = response.body();
                    // A missing body or episodes field leaves seasons empty, and showEpisodes then
                    // shows the "no episodes" toast.
                    JsonElement episodes = body == null ? null : body.get("episodes");
                    // Seasons in the server's order, each named by its number.
                    List<String> names = new ArrayList<>();
                    List<List<String[]>> seasons = new ArrayList<>();
                    if (episodes != null && episodes.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> season : episodes.getAsJsonObject().entrySet()) {
                            // A season whose value is not an array is skipped before its name is
                            // added, so names and seasons stay the same length.
                            if (!season.getValue().isJsonArray()) continue;
                            List<String[]> list = new ArrayList<>();
                            for (JsonElement item : season.getValue().getAsJsonArray()) {
                                JsonObject episode = item.getAsJsonObject();
                                // A missing id or extension becomes "" in the episode URL.
                                String id = episode.has("id") ? episode.get("id").getAsString() : "";
                                String extension = episode.has("container_extension") ? episode.get("container_extension").getAsString() : "";
                                // An untitled episode is named by its place in the season: the
                                // third one gets the number 3.
                                String title = episode.has("title") ? episode.get("title").getAsString() : getString(R.string.vod_episode, list.size() + 1);
                                list.add(new String[]{title, GetSharedInfo.getEpisodeUrl(server, user, password, id, extension)});
                            }
                            // names and seasons grow together, so index i in both refers to the
                            // same season.
                            names.add(season.getKey());
                            seasons.add(list);
                        }
                    }
                    // The saved season_pos is an index into this list, not a season number;
                    // showEpisodes clamps it.
                    showEpisodes(series, names, seasons, series.getSeason_pos());
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    if (!isFinishing()) Toast.makeText(SeriesActivity.this, R.string.vod_no_episodes, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, R.string.vod_no_episodes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The episodes of one season, each {title, url}, with a button per other season. It opens at
     * the season a watched series was left in, with the episode it was left at marked.
     */
    private void showEpisodes(SeriesModel series, List<String> seasonNames, List<List<String[]>> seasons, int seasonPos) {
        // Clamps the index into range: with 3 seasons, 5 becomes 2 and -1 becomes 0. With no
        // seasons the result is 0, and the isEmpty test below runs before get, so it is never
        // read.
        int season = Math.max(0, Math.min(seasons.size() - 1, seasonPos));
        if (seasons.isEmpty() || seasons.get(season).isEmpty()) {
            Toast.makeText(this, R.string.vod_no_episodes, Toast.LENGTH_SHORT).show();
            return;
        }
        // The last-watched episode is marked only when the season shown is the one the series was
        // left in, so it is not marked after switching to another season.
        boolean resumed = series.is_recent() && series.getSeason_pos() == season;
        List<String[]> episodes = seasons.get(season);
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        for (int i = 0; i < episodes.size(); i++) {
            int episode = i;
            // Each card carries the episode title, a 1-based "Episode n" line, the resume mark and
            // its play action.
            entries.add(new GlassCards.Entry(episodes.get(i)[0], getString(R.string.vod_episode, i + 1),
                    resumed && series.getEpisode_pos() == i, () -> playEpisode(series, season, episodes, episode)));
        }
        GlassCards.Modal modal = GlassCards.modal(this, series.getName(), getString(R.string.vod_season, seasonNames.get(season)), entries);
        for (int i = 0; i < seasons.size(); i++) {
            int other = i;
            // Each other season gets a button that rebuilds the modal at that index with the same
            // data; the shown season gets none.
            if (i != season) modal.tool(getString(R.string.vod_season, seasonNames.get(i)), () -> showEpisodes(series, seasonNames, seasons, other));
        }
        modal.show();
    }

    private void playEpisode(SeriesModel series, int season, List<String[]> episodes, int episode) {
        // Splits the {title, url} pairs into two parallel arrays, so the player receives the whole
        // season plus the chosen index.
        String[] titles = new String[episodes.size()], urls = new String[episodes.size()];
        for (int i = 0; i < episodes.size(); i++) {
            titles[i] = episodes.get(i)[0];
            urls[i] = episodes.get(i)[1];
        }
        startActivity(new Intent(this, SeriesPlayerActivity.class)
                .putExtra("name", series.getName())
                .putExtra("titles", titles)
                .putExtra("urls", urls)
                .putExtra("season_pos", season)
                .putExtra("episode_pos", episode));
    }

    /** As for movies: kept by name in the preferences and set on every series of that name. */
    private void toggleFavourite(SeriesModel series) {
        String name = series.getName();
        // The new state is the opposite of this series' current flag.
        boolean favourite = !series.is_favorite();
        List<String> names = new ArrayList<>(preferenceHelper.getSharedPreferenceSeriesFavNames());
        // Removing the name before adding it keeps it in the list once, even when it is set again.
        names.remove(name);
        if (favourite) names.add(name);
        preferenceHelper.setSharedPreferenceSeriesFavNames(names);
        RealmController.with().realm.executeTransaction(realm -> {
            // Every series with this name gets the flag, so copies of it in other categories
            // agree. The loop walks a copy of the query results.
            for (SeriesModel model : new ArrayList<>(realm.where(SeriesModel.class).equalTo("name", name).findAll())) {
                model.setIs_favorite(favourite);
            }
        });
        Toast.makeText(this, favourite ? R.string.vod_fav_added : R.string.vod_fav_removed, Toast.LENGTH_SHORT).show();
        // Both lists are redrawn so the changed favourite shows in the poster grid and in the
        // category list.
        seriesAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another screen redraws both lists from their current data without
        // running the queries again.
        seriesAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
    }

    private void setFocusTopView(boolean isFocus) {
        txt_home.setFocusable(isFocus);
        txt_live.setFocusable(isFocus);
        txt_movie.setFocusable(isFocus);
        txt_series.setFocusable(isFocus);
        et_search.setFocusable(isFocus);
        et_search.setFocusableInTouchMode(isFocus);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.txt_home) {
            // CLEAR_TOP with SINGLE_TOP returns to a Home already in the stack instead of starting
            // a new one.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (id == R.id.txt_live) {
            startActivity(new Intent(this, LiveActivity.class));
        } else if (id == R.id.txt_movie) {
            startActivity(new Intent(this, MovieActivity.class));
        } else {
            // Any other view returns here without finishing this screen.
            return;
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MenuNavigation sees every key first; only the keys it does not take go to the normal
        // dispatch.
        if (MenuNavigation.dispatch(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
