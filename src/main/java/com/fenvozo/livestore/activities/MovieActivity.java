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

import androidx.appcompat.app.AppCompatActivity;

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
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.utils.Utils;
import com.fenvozo.livestore.view.LiveVerticalGridView;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmResults;
import kotlin.Unit;

/**
 * The movies screen, opened by Home's Movies tile and Live's Movies tab: the movie categories
 * (with the fixed rows resume, all and favourites first) beside a poster grid of the open
 * category. Typing in the search field lists the matching movies of every category instead. A
 * click on a poster plays the movie, a long click adds it to or removes it from the favourites.
 */
public class MovieActivity extends AppCompatActivity implements View.OnClickListener {
    public TextView txt_home, txt_live, txt_movie, txt_series;
    public EditText et_search;
    public LiveVerticalGridView recycler_category, recycler_movie;
    public List<CategoryModel> categoryModels;
    public RecyclerCategoryAdapter categoryAdapter;
    public RecyclerVodAdapter<MovieModel> movieAdapter;
    public RealmResults<MovieModel> movieModels;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;
    /**
     * category_pos is the open category; sort_pos the order RealmController lists the movies in
     * (0 keeps the server's order).
     */
    public int category_pos = 0, sort_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        initView();
        Constants.getVodGroupModels(preferenceHelper.getSharedPreferenceInvisibleVodCategories(), this);
        categoryModels = LTVApp.vod_categories_filter;
        if (categoryModels == null) categoryModels = new ArrayList<>();
        // The first category of the server's own, past the fixed rows and adult categories.
        category_pos = InitialCategory.first(this, categoryModels, 1);
        categoryAdapter = new RecyclerCategoryAdapter(this, categoryModels, preferenceHelper.getSharedPreferenceISM3U(), true, category_pos,
                (category, position, isClicked) -> onCategorySelected(position, isClicked));
        recycler_category.setAdapter(categoryAdapter);
        recycler_category.setSelectedPosition(category_pos);
        movieAdapter = new RecyclerVodAdapter<>(this, null, (movie, position, isLongClicked) -> onMovieSelected(movie, isLongClicked));
        recycler_movie.setAdapter(movieAdapter);
        showMovies();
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
        recycler_movie = findViewById(R.id.recycler_movie);
        txt_home.setText(wordModels.getHome());
        txt_live.setText(wordModels.getLive_tv());
        txt_movie.setText(wordModels.getMovies());
        txt_series.setText(wordModels.getSeries());
        txt_home.setOnClickListener(this);
        txt_live.setOnClickListener(this);
        txt_series.setOnClickListener(this);
        recycler_category.setNumColumns(1);
        recycler_movie.setNumColumns(5);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { showMovies(); }
        });
    }

    /**
     * The open category's movies, or, while the search field has text, the movies of every
     * category whose name contains it.
     */
    private void showMovies() {
        if (categoryModels.isEmpty()) return;
        String key = et_search.getText().toString().trim();
        CategoryModel category = key.isEmpty() ? categoryModels.get(category_pos) : new CategoryModel("all_id", wordModels.getAll());
        movieModels = RealmController.with().getMovieModelsByCategory(category, key, preferenceHelper.getSharedPreferenceISM3U(), sort_pos);
        movieAdapter.updateData(movieModels);
    }

    /** A focused or clicked category opens; opening one ends a search. */
    private Unit onCategorySelected(int position, boolean isClicked) {
        if (position != category_pos || isClicked) {
            category_pos = position;
            categoryAdapter.setCategoryPosition(position);
            if (et_search.length() > 0) et_search.setText("");
            else showMovies();
        }
        return Unit.INSTANCE;
    }

    private Unit onMovieSelected(MovieModel movie, boolean isLongClicked) {
        if (isLongClicked) toggleFavourite(movie);
        else playMovie(movie);
        return Unit.INSTANCE;
    }

    /** Plays from the M3U item's own URL, or from the movie URL on the account's server. */
    private void playMovie(MovieModel movie) {
        String url = preferenceHelper.getSharedPreferenceISM3U() ? movie.getUrl()
                : GetSharedInfo.getMovieUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(),
                preferenceHelper.getSharedPreferencePassword(), movie.getStream_id(), movie.getContainer_extension());
        startActivity(new Intent(this, MoviePlayerActivity.class)
                .putExtra("name", movie.getName())
                .putExtra("url", url)
                .putExtra("stream_id", movie.getStream_id())
                .putExtra("tmdb_id", movie.getTmdb_id()));
    }

    /**
     * Favourites are kept by name in the preferences, so a reload marks them again, and on every
     * movie of that name in the library.
     */
    private void toggleFavourite(MovieModel movie) {
        String name = movie.getName();
        boolean favourite = !movie.is_favorite();
        List<String> names = new ArrayList<>(preferenceHelper.getSharedPreferenceVodFavNames());
        names.remove(name);
        if (favourite) names.add(name);
        preferenceHelper.setSharedPreferenceVodFavNames(names);
        RealmController.with().realm.executeTransaction(realm -> {
            for (MovieModel model : new ArrayList<>(realm.where(MovieModel.class).equalTo("name", name).findAll())) {
                model.setIs_favorite(favourite);
            }
        });
        Toast.makeText(this, favourite ? R.string.vod_fav_added : R.string.vod_fav_removed, Toast.LENGTH_SHORT).show();
        movieAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
    }

    /** Back from the player: the resume and favourite rows and counts may have changed. */
    @Override
    protected void onRestart() {
        super.onRestart();
        movieAdapter.notifyDataSetChanged();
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
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (id == R.id.txt_live) {
            startActivity(new Intent(this, LiveActivity.class));
        } else if (id == R.id.txt_series) {
            startActivity(new Intent(this, SeriesActivity.class));
        } else {
            return;
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MenuNavigation moves focus between the top bar, the categories and the grid, and takes
        // Back to Home.
        if (MenuNavigation.dispatch(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
