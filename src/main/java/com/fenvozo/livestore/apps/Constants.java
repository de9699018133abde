package com.fenvozo.livestore.apps;

import android.content.Context;

import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.CategoryModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Shared category state and the server clock offset. */
public class Constants {
    /** Ids of adult categories (name holds adult, xxx or porn); these always ask for the PIN. */
    public static List<String> xxx_live_categories = new ArrayList<>();
    public static List<String> xxx_vod_categories = new ArrayList<>();
    public static List<String> xxx_series_categories = new ArrayList<>();

    /**
     * Works out LTVApp.SERVER_OFFSET from the login answer's server clock: timestampNow is the
     * server time in Unix seconds and timeNow the same moment as the server's wall-clock text
     * "yyyy-MM-dd HH:mm:ss". EPG times are given in that wall-clock time; parsed as local time
     * and shifted by the offset they become real times. Missing or unreadable values give 0.
     */
    public static void setServerTimeOffset(long timestampNow, String timeNow) {
        long offset = 0;
        if (timestampNow > 0 && timeNow != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                offset = timestampNow * 1000 - format.parse(timeNow.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        LTVApp.SERVER_OFFSET = offset;
    }

    /** Builds LTVApp.live_categories_filter: the saved live categories whose id is not in invisible. */
    public static void getLiveGroupModels(List<String> invisible, Context context) {
        LTVApp.live_categories_filter = visible(new PreferenceHelper(context).getSharedLiveCategoryModels(), invisible);
    }

    /** Builds LTVApp.vod_categories_filter the same way from the saved movie categories. */
    public static void getVodGroupModels(List<String> invisible, Context context) {
        LTVApp.vod_categories_filter = visible(new PreferenceHelper(context).getSharedPreferenceVodCategory(), invisible);
    }

    /** Builds LTVApp.series_categories_filter the same way from the saved series categories. */
    public static void getSeriesGroupModels(List<String> invisible, Context context) {
        LTVApp.series_categories_filter = visible(new PreferenceHelper(context).getSharedPreferenceSeriesCategoryModel(), invisible);
    }

    private static List<CategoryModel> visible(List<CategoryModel> categories, List<String> invisible) {
        List<CategoryModel> result = new ArrayList<>();
        for (CategoryModel category : categories) {
            if (invisible == null || !invisible.contains(category.getId())) result.add(category);
        }
        return result;
    }
}
