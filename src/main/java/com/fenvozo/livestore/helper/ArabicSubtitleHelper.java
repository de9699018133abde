package com.fenvozo.livestore.helper;

import android.app.Activity;
import android.view.View;

/**
 * Starts the player's subtitle search in one language: the language becomes the subtitle panel's
 * choice (prefs supreme_vod_ui, subtitle_language) and the player's subtitle button opens the
 * panel with that language's results.
 */
public class ArabicSubtitleHelper {

    public static void startWithLanguage(Activity activity, String langCode) {
        activity.getSharedPreferences("supreme_vod_ui", Activity.MODE_PRIVATE)
                .edit().putString("subtitle_language", langCode).apply();
        View subtitles = activity.findViewById(activity.getResources()
                .getIdentifier("btn_sub", "id", activity.getPackageName()));
        if (subtitles != null) subtitles.performClick();
    }
}
