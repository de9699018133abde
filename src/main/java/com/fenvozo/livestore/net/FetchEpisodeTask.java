package com.fenvozo.livestore.net;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.EpisodeModel;

import java.util.ArrayList;
import java.util.List;

import iptv.m3u.parser.M3UItem;

/**
 * Turns the series items of the last playlist (LTVApp's M3U series items) into episodes. The
 * series an episode belongs to is read from its title ("Show S01 E02" belongs to "Show"), which
 * is how BaseActivity groups episodes into series.
 */
public class FetchEpisodeTask extends NetworkTask<Void, Void, List<EpisodeModel>> {

    public FetchEpisodeTask() {
        super(null);
    }

    @Override
    protected List<EpisodeModel> doInBackground(Void[] params) {
        List<M3UItem> items = LTVApp.getInstance().getM3USeriesItems();
        ArrayList<EpisodeModel> episodes = new ArrayList<>();
        if (items == null) return episodes;
        for (M3UItem item : items) {
            String title = M3UFields.title(item);
            EpisodeModel episode = new EpisodeModel();
            episode.setName(title);
            episode.setSeries_name(M3UFields.seriesName(title));
            episode.setCategory_name(M3UFields.group(item));
            episode.setStream_icon(item.getTvgLogo());
            episode.setUrl(item.getStreamURL());
            episodes.add(episode);
        }
        return episodes;
    }
}
