package com.cytevan.supreme;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages the app itself ships (English and Arabic), added to the panel's language list so
 * they can always be picked.
 */
public class LocalLanguages {
    static final String[][] BUILT_IN = {{"en", "English"}, {"ar", "العربية"}};

    /**
     * Appends each built-in language whose code the list lacks, after the panel's own entries.
     * A missing list becomes a new list holding just the built-ins. Running it again adds nothing.
     */
    public static void attach(AppInfoModel app) {
        if (app == null) return;
        List<LanguageModel> current = app.getLanguageModels();
        ArrayList<LanguageModel> languages = current == null ? new ArrayList<>() : new ArrayList<>(current);
        for (String[] local : BUILT_IN) {
            boolean found = false;
            for (LanguageModel language : languages) {
                if (language != null && local[0].equalsIgnoreCase(language.getCode())) found = true;
            }
            if (!found) languages.add(new LanguageModel(local[0], local[1]));
        }
        app.setLanguageModels(languages);
    }
}
