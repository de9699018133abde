/*
 * Shows a subtitle language picker and hands the chosen row to CombinedSubtitleSearchLangClick.
 * That listener maps the row index into a parallel array of language codes. DialogStyle.builder
 * creates, shows and themes the dialog, and start only guards against a null activity and
 * forwards.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;

public class CombinedSubtitleSearch {

    public static void showLanguageDialog(Activity activity) {

        if (activity == null) {
            return;
        }

        String[] languages = {
                "Arabic • العربية",
                "English",
                "Français",
                "Español",
                "Türkçe",
                "Italiano",
                "Português",
                "Русский",
                "فارسی",
                "Nederlands",
                "Deutsch",
                "Hindi • हिन्दी",
                "中文",
                "한국어"
        };

        // Must stay aligned with languages index by index, because the click handler reads the
        // code at the chosen position; index 3, "Español", gives "es".
        String[] languageCodes = {
                "ar",
                "en",
                "fr",
                "es",
                "tr",
                "it",
                "pt",
                "ru",
                "fa",
                "nl",
                "de",
                "hi",
                "zh",
                "ko"
        };

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);

        builder.setTitle("Subtitle language • لغة الترجمة");

        builder.setItems(
                languages,
                new CombinedSubtitleSearchLangClick(
                        activity,
                        languageCodes
                )
        );

        // With a null listener, Cancel only dismisses the dialog.
        builder.setNegativeButton("CANCEL", null);

        // This both creates and shows the dialog, so no separate show call follows.
        DialogStyle.builder(builder);
    }

    public static void start(Activity activity) {

        if (activity == null) {
            return;
        }

        showLanguageDialog(activity);
    }

}
