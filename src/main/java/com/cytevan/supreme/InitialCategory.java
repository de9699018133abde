/*
 * Chooses the category a screen should open on. System entries, ids listed in a per-section static
 * field loaded by reflection, and for section 0 a leading block of entries are all skipped. When
 * nothing qualifies, a placeholder category is appended and selected, so a list with no match
 * still yields an existing entry.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class InitialCategory {
    /**
     * Returns true only for ids outside the system list (compared in lower case), not starting
     * with "my_group" (case-sensitive) and not the placeholder id, so the placeholder never passes
     * as a real category.
     */
    public static boolean server(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        List<String> system = Arrays.asList("add_group", "resume_id", "all_id", "fav_id", "lock_id");
        return !system.contains(id.toLowerCase(Locale.ROOT))
                && !id.startsWith("my_group")
                && !"supreme_empty_category".equals(id);
    }

    public static int first(Activity activity, List categories, int section) {
        try {
            // Section 0 skips the stored my-group categories plus five more leading entries,
            // capped at the list size; for example, 3 stored groups give start 8.
            int start = section == 0
                    ? Math.min(categories.size(), ((List) LiveMenus.call(
                            LiveMenus.get(activity, "preferenceHelper"),
                            "getSharedPreferenceMyGroupCategory")).size() + 5)
                    : 0;
            Set<String> restrictedIds = new HashSet<>();
            // Any reflection failure leaves the restricted set empty, so this field then excludes
            // nothing.
            try {
                Object restricted = Class.forName("com.fenvozo.livestore.apps.Constants")
                        .getField(section == 0 ? "xxx_live_categories"
                                : section == 1 ? "xxx_vod_categories" : "xxx_series_categories")
                        .get(null);
                if (restricted instanceof Collection) {
                    restrictedIds.addAll((Collection) restricted);
                }
            } catch (Exception ignored) {
            }
            // A requested position is used only if it lies in [start, size) and its id passes the
            // same checks; otherwise the normal scan runs.
            if (section == 0 && activity.getIntent().hasExtra("sports_category_pos")) {
                int requested = activity.getIntent().getIntExtra("sports_category_pos", -1);
                if (requested >= start && requested < categories.size()) {
                    String requestedId = String.valueOf(LiveMenus.call(
                            categories.get(requested), "getId"));
                    if (server(requestedId) && !restrictedIds.contains(requestedId)) {
                        return requested;
                    }
                }
            }
            for (int index = start; index < categories.size(); index++) {
                String id = String.valueOf(LiveMenus.call(categories.get(index), "getId"));
                if (server(id) && !restrictedIds.contains(id)) {
                    return index;
                }
            }
            // The list must be mutable; the placeholder gets an Arabic or English label and its
            // new last index is returned.
            categories.add(Class.forName("com.fenvozo.livestore.models.CategoryModel")
                    .getConstructor(String.class, String.class)
                    .newInstance("supreme_empty_category",
                            ThemeKit.arabic(activity)
                                    ? "لا توجد فئات متاحة" : "No categories available"));
            return categories.size() - 1;
        } catch (Exception error) {
            Log.w("SupremeNavigation", "Initial category unavailable", error);
            return Math.max(0, categories.size() - 1);
        }
    }
}
