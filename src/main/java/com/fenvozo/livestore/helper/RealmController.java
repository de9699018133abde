package com.fenvozo.livestore.helper;

import android.content.Context;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.EpisodeModel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The screens' queries and small writes on the catalogue, through one Realm of the UI thread.
 * The Realm is the default instance, opened on first use; CatalogueStore clears {@link #instance}
 * (and closes its Realm) when the library changes, so the next {@link #with()} opens the new
 * default.
 *
 * <p>Category rows: "add_group" lists nothing, "resume_id" the recently watched (last played first), "all_id"
 * everything, "fav_id" the favourites, "lock_id" the locked channels, a user group (live ids
 * "6000", "7000", ...) its saved channel names, and any other row the items of that category:
 * by category_id for a server list, by category_name for an M3U playlist, whose category names
 * are "&lt;millis&gt;!@#%&lt;group&gt;".
 *
 * <p>Orders: 0 is the list's own order (for channels the user's order, channelID), 1 is by name
 * A to Z, 2 by name Z to A; other values keep the stored order.
 */
public class RealmController {

    /** The controller of the current library, or null before first use and after a switch. */
    public static RealmController instance;
    /**
     * Episodes of a series by series name, for the series screens; cleared together with
     * {@link #instance} when the library changes.
     */
    public static HashMap<String, List<EpisodeModel>> episodeModelHashMap;

    public Realm realm;

    private RealmController(Realm realm) {
        this.realm = realm;
    }

    /** The controller, opening the default Realm when there is none or it was closed. */
    public static RealmController with() {
        if (instance == null || instance.realm == null || instance.realm.isClosed()) {
            instance = new RealmController(Realm.getDefaultInstance());
        }
        return instance;
    }

    // Live channels

    public RealmResults<EPGChannel> getLiveChannelsByCategory(CategoryModel category, String key, boolean ism3u, int order) {
        String id = category == null ? null : category.getId();
        if (id != null && !isFixed(id)) {
            List<String> group = groupChannels(category);
            if (group != null) return channelsByNames(group, key, order);
        }
        return byCategory(EPGChannel.class, CategorySyncHelper.LIVE, category, key, ism3u, order);
    }

    /** Channels whose name is in the list (a user group), in the user's order. */
    public RealmResults<EPGChannel> getEpgChannelsByNameArray(List<String> names, String key) {
        return channelsByNames(names, key, 0);
    }

    /**
     * Channels whose name contains the text, for the sports search.
     *
     * @param ignoreCase whether letter case is ignored
     */
    public RealmResults<EPGChannel> getLiveChannelsByKey(String key, boolean ignoreCase) {
        RealmQuery<EPGChannel> query = realm.where(EPGChannel.class);
        if (key == null || key.trim().isEmpty()) return query.findAll();
        return query.contains("name", key.trim(), ignoreCase ? Case.INSENSITIVE : Case.SENSITIVE).findAll();
    }

    public int getAllEpgChannelSize() {
        return (int) realm.where(EPGChannel.class).count();
    }

    /** Names of the favourite channels, each once. */
    public List<String> getFavChannelNames() {
        return names(realm.where(EPGChannel.class).equalTo("is_favorite", true).findAll());
    }

    /** Names of the locked channels, each once. */
    public List<String> getLockChannelNames() {
        return names(realm.where(EPGChannel.class).equalTo("is_locked", true).findAll());
    }

    /**
     * Marks or unmarks every channel of that name as a favourite. The write runs after the
     * current event (an async transaction), then onSuccess runs on this thread.
     */
    public void addToFavChannels(String name, boolean status, Realm.Transaction.OnSuccess onSuccess) {
        realm.executeTransactionAsync(r -> {
            for (EPGChannel channel : new ArrayList<>(r.where(EPGChannel.class).equalTo("name", name).findAll())) {
                channel.setIs_favorite(status);
            }
        }, onSuccess);
    }

    /** As {@link #addToFavChannels}, for the lock flag. */
    public void addToLockChannels(String name, boolean status, Realm.Transaction.OnSuccess onSuccess) {
        realm.executeTransactionAsync(r -> {
            for (EPGChannel channel : new ArrayList<>(r.where(EPGChannel.class).equalTo("name", name).findAll())) {
                channel.setIs_locked(status);
            }
        }, onSuccess);
    }

    /** As {@link #addToFavChannels}, for the recently-watched flag; the time of the call is kept too. */
    public void addToRecentChannels(String name, boolean status, Realm.Transaction.OnSuccess onSuccess) {
        long now = System.currentTimeMillis();
        realm.executeTransactionAsync(r -> {
            for (EPGChannel channel : new ArrayList<>(r.where(EPGChannel.class).equalTo("name", name).findAll())) {
                channel.setIs_recent(status);
                channel.setRecent_time(now);
            }
        }, onSuccess);
    }

    // Movies and series

    public RealmResults<MovieModel> getMovieModelsByCategory(CategoryModel category, String key, boolean ism3u, int order) {
        return byCategory(MovieModel.class, CategorySyncHelper.MOVIES, category, key, ism3u, order);
    }

    public RealmResults<SeriesModel> getSeriesModelsByCategory(CategoryModel category, String key, boolean ism3u, int order) {
        return byCategory(SeriesModel.class, CategorySyncHelper.SERIES, category, key, ism3u, order);
    }

    // Query building

    private RealmResults<EPGChannel> channelsByNames(List<String> names, String key, int order) {
        String[] values = names == null ? new String[0] : names.toArray(new String[0]);
        RealmQuery<EPGChannel> query = realm.where(EPGChannel.class).in("name", values);
        return sorted(search(query, key), order, true).findAll();
    }

    private <E extends RealmObject> RealmResults<E> byCategory(Class<E> type, int section, CategoryModel category,
                                                             String key, boolean ism3u, int order) {
        RealmQuery<E> query = realm.where(type);
        String id = category == null ? null : category.getId();
        if (id == null || id.equals("add_group")) {
            query.in("name", new String[0]);
        } else if (id.equals("all_id")) {
            // no filter
        } else if (id.equals("fav_id")) {
            query.equalTo("is_favorite", true);
        } else if (id.equals("resume_id")) {
            query.equalTo("is_recent", true);
        } else if (id.equals("lock_id")) {
            if (type == EPGChannel.class) query.equalTo("is_locked", true);
            else query.in("name", new String[0]);
        } else if (ism3u) {
            String shown = CategorySyncHelper.cleanName(category.getName());
            query.equalTo("category_name", CategorySyncHelper.originalCategoryName(section, shown));
        } else {
            query.equalTo("category_id", id);
        }
        RealmQuery<E> result = sorted(search(query, key), order, type == EPGChannel.class);
        // The last sort is the main one: recently viewed channels come newest first.
        if (type == EPGChannel.class && id != null && id.equals("resume_id")) result.sort("recent_time", Sort.DESCENDING);
        return result.findAll();
    }

    private static <E> RealmQuery<E> search(RealmQuery<E> query, String key) {
        if (key != null && !key.trim().isEmpty()) query.contains("name", key.trim(), Case.INSENSITIVE);
        return query;
    }

    private static <E> RealmQuery<E> sorted(RealmQuery<E> query, int order, boolean channels) {
        if (order == 0 && channels) return query.sort("channelID", Sort.ASCENDING);
        if (order == 1) return query.sort("name", Sort.ASCENDING);
        if (order == 2) return query.sort("name", Sort.DESCENDING);
        return query;
    }

    private static boolean isFixed(String id) {
        return id.equals("add_group") || id.equals("resume_id") || id.equals("all_id")
                || id.equals("fav_id") || id.equals("lock_id");
    }

    /**
     * The saved channel names when the category is one of the user's groups (an id of 6000,
     * 7000, ... whose name is a saved group), else null.
     */
    private static List<String> groupChannels(CategoryModel category) {
        try {
            int id = Integer.parseInt(category.getId());
            if (id < 6000 || id % 1000 != 0) return null;
        } catch (NumberFormatException notGroup) {
            return null;
        }
        Context context = CategorySyncHelper.application();
        if (context == null) return null;
        PreferenceHelper preferences = new PreferenceHelper(context);
        if (!preferences.getSharedPreferenceMyGroupCategory().contains(category.getName())) return null;
        return preferences.getSharedPreferenceMyGroupChannels(category.getName());
    }

    private static List<String> names(List<EPGChannel> channels) {
        ArrayList<String> names = new ArrayList<>();
        for (EPGChannel channel : channels) {
            String name = channel.getName();
            if (name != null && !names.contains(name)) names.add(name);
        }
        return names;
    }
}
