package com.fenvozo.livestore.apps;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import iptv.m3u.parser.M3UItem;

/**
 * The application. It also holds what the screens share in memory: the M3U items of the last
 * playlist download (split into live, movie and series items), the visible category lists and
 * the server clock offset.
 */
public class LTVApp extends Application {
    private static LTVApp instance;

    /** Milliseconds to add to a server wall-clock time (parsed as local time) to get the real time. */
    public static long SERVER_OFFSET = 0;
    /** Name of the channel the catch-up screen opens for. */
    public static String channelName;
    /** The installed version name, set when the application starts. */
    public static String version_name = "";
    /** Visible categories; null until Constants builds them. */
    public static List<CategoryModel> live_categories_filter;
    public static List<CategoryModel> vod_categories_filter;
    public static List<CategoryModel> series_categories_filter;

    private ArrayList<M3UItem> m3UChannelsItems = new ArrayList<>();
    private ArrayList<M3UItem> m3UVideosItems = new ArrayList<>();
    private ArrayList<M3UItem> m3USeriesItems = new ArrayList<>();

    public LTVApp() {
        instance = this;
    }

    /**
     * The running application. Before the system has created it (or when another Application
     * class runs), a plain instance is made so that the shared lists are always there.
     */
    public static synchronized LTVApp getInstance() {
        if (instance == null) instance = new LTVApp();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) version_name = info.versionName;
        } catch (Exception ignored) {
        }
    }

    public ArrayList<M3UItem> getM3UChannelsItems() {
        return m3UChannelsItems;
    }

    public void setM3UChannelsItems(ArrayList<M3UItem> m3UChannelsItems) {
        this.m3UChannelsItems = m3UChannelsItems;
    }

    public ArrayList<M3UItem> getM3UVideosItems() {
        return m3UVideosItems;
    }

    public void setM3UVideosItems(ArrayList<M3UItem> m3UVideosItems) {
        this.m3UVideosItems = m3UVideosItems;
    }

    public ArrayList<M3UItem> getM3USeriesItems() {
        return m3USeriesItems;
    }

    public void setM3USeriesItems(ArrayList<M3UItem> m3USeriesItems) {
        this.m3USeriesItems = m3USeriesItems;
    }
}
