/*
 * Maps the chosen row of the language dialog to its code and starts the subtitle helper with the
 * activity and that code.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenvozo.livestore.helper.ArabicSubtitleHelper;

class CombinedSubtitleSearchLangClick implements DialogInterface.OnClickListener{

    private final Activity activity;
    private final String[] languageCodes;

    CombinedSubtitleSearchLangClick(Activity activity, String[] languageCodes) {
        this.activity = activity;
        this.languageCodes = languageCodes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Negative values such as button indices and indices past the array are ignored, so
        // nothing starts.
        if (
                which < 0 ||
                        languageCodes == null ||
                        which >= languageCodes.length
        ) {
            return;
        }

        String langCode = languageCodes[which];

        ArabicSubtitleHelper.startWithLanguage(
                activity,
                langCode
        );

    }
}
