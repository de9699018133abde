package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.LanguageModel;

import java.util.List;

/**
 * Settings screen.
 */
public class SettingActivity extends AppCompatActivity {

    /** Saves the language picked at position in the list shown, then redraws in it. */
    public void onLanguagePicked(List<LanguageModel> languages, int position) {
        if (position < 0 || position >= languages.size()) return;
        new PreferenceHelper(this).setSharedPreferenceLanguageCode(languages.get(position).getCode());
        recreate();
    }
}
