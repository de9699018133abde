package com.fenvozo.livestore.net;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.MovieModel;

import java.util.ArrayList;
import java.util.List;

import iptv.m3u.parser.M3UItem;

/**
 * Turns the movie items of the last playlist (LTVApp's M3U video items) into movies, in
 * playlist order. They are played by their URL.
 */
public class FetchVideosTask extends NetworkTask<Void, Void, List<MovieModel>> {

    public FetchVideosTask() {
        super(null);
    }

    @Override
    protected List<MovieModel> doInBackground(Void[] params) {
        List<M3UItem> items = LTVApp.getInstance().getM3UVideosItems();
        ArrayList<MovieModel> movies = new ArrayList<>();
        if (items == null) return movies;
        for (M3UItem item : items) {
            MovieModel movie = new MovieModel();
            movie.setName(M3UFields.title(item));
            movie.setCategory_name(M3UFields.group(item));
            movie.setStream_icon(item.getTvgLogo());
            movie.setUrl(item.getStreamURL());
            movies.add(movie);
        }
        return movies;
    }
}
