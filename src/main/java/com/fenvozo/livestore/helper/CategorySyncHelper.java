package com.fenvozo.livestore.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the user's category arrangement across playlist reloads: the saved order, and the names
 * the user gave to categories. Also gives the profile id of an account login.
 *
 * <p>A category is recognised by its id for server lists, and by its group name for M3U
 * playlists, whose ids are only positions and whose names are "&lt;millis&gt;!@#%&lt;group&gt;".
 * Renames are kept per profile and section (0 live, 1 movies, 2 series) in the preferences file
 * "category_names"; an M3U rename changes only the shown group name, and
 * {@link #originalCategoryName} leads back to the playlist's group for queries.
 */
public class CategorySyncHelper {

    static final int LIVE = 0;
    static final int MOVIES = 1;
    static final int SERIES = 2;

    private static final String MARK = "!@#%";
    private static final String NAMES_FILE = "category_names";

    private CategorySyncHelper() {
    }

    /**
     * Puts the categories from startIndex on into the order of the saved list (the list as the
     * user last arranged it), and gives them back the names the user chose. Categories the saved
     * list does not know go after the known ones, in their own order; the entries before
     * startIndex (fixed rows and groups) are left alone.
     */
    public static void reorderSavedCategoryModels(List<CategoryModel> categoryModels, List<CategoryModel> savedModels, int startIndex) {
        if (categoryModels == null || savedModels == null || savedModels.isEmpty()) return;
        if (startIndex < 0 || startIndex >= categoryModels.size()) return;
        Map<String, String> renames = renames(application());

        HashMap<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < savedModels.size(); i++) {
            CategoryModel saved = savedModels.get(i);
            if (saved == null) continue;
            for (String key : savedKeys(saved, renames)) {
                if (!positions.containsKey(key)) positions.put(key, i);
            }
        }

        List<CategoryModel> tail = categoryModels.subList(startIndex, categoryModels.size());
        ArrayList<CategoryModel> ordered = new ArrayList<>(tail);
        // a stable sort, so unknown categories keep their order after the known ones
        Collections.sort(ordered, (a, b) -> Integer.compare(position(positions, a), position(positions, b)));
        for (int i = 0; i < ordered.size(); i++) tail.set(i, ordered.get(i));

        for (CategoryModel fresh : ordered) {
            Integer at = positions.get(key(fresh));
            if (at == null) continue;
            String shown = cleanName(savedModels.get(at).getName());
            if (shown.equals(cleanName(fresh.getName()))) continue;
            // an adult category keeps the name that marks it, which the adult scan reads
            if (isAdult(fresh.getName())) continue;
            if (renamedTo(renames, key(fresh), shown)) fresh.setName(withName(fresh.getName(), shown));
        }
    }

    /**
     * The profile id of an account login: the same user name and password give the same id
     * whichever server address of the panel answers, so switching addresses keeps the stored
     * catalogue. Without credentials the id comes from the address alone.
     */
    public static String prepareProfileLogin(Context context, String url, String user, String pass) {
        if (user == null || user.isEmpty() || pass == null) return Utils.getUserId(url);
        return UUID.nameUUIDFromBytes(("xtream\n" + user + "\n" + pass).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Renames a category of the section (0 live, 1 movies, 2 series) in the model and in the saved
     * category list. A live user group is renamed in the saved group list and keeps its
     * channels. Any other category keeps its items; the new name is remembered so it survives
     * playlist reloads.
     *
     * @throws IllegalArgumentException for an empty name, one another category already has, or an
     *                                  adult category
     */
    public static void renameStoredCategory(Activity activity, int section, CategoryModel model, String value) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Enter a name");
        PreferenceHelper preferences = new PreferenceHelper(activity);
        List<CategoryModel> saved = stored(preferences, section);
        String oldName = model.getName();
        String newName;

        if (section == LIVE && isGroup(preferences, model)) {
            ArrayList<String> groups = new ArrayList<>(preferences.getSharedPreferenceMyGroupCategory());
            if (!name.equals(oldName) && groups.contains(name)) {
                throw new IllegalArgumentException("A group with this name already exists");
            }
            List<String> channels = preferences.getSharedPreferenceMyGroupChannels(oldName);
            groups.set(groups.indexOf(oldName), name);
            preferences.setSharedPreferenceMyGroupCategory(groups);
            preferences.setSharedPreferenceMyGroupChannels(oldName, new ArrayList<>());
            preferences.setSharedPreferenceMyGroupChannels(name, channels);
            newName = name;
        } else {
            // Adult categories are found by their names, so renaming one would lift its PIN.
            if (isAdult(oldName) || (section == LIVE && Constants.xxx_live_categories.contains(model.getId()))
                    || (section == MOVIES && Constants.xxx_vod_categories.contains(model.getId()))) {
                throw new IllegalArgumentException("This category cannot be renamed");
            }
            // Names stay unique in a list, so a shown M3U name leads back to one group.
            for (CategoryModel other : saved) {
                if (other == null || sameCategory(other, model.getId(), oldName)) continue;
                if (cleanName(other.getName()).equalsIgnoreCase(name)) {
                    throw new IllegalArgumentException("A category with this name already exists");
                }
            }
            boolean m3u = oldName.contains(MARK);
            String original = m3u ? originalCategoryName(activity, section, cleanName(oldName)) : null;
            String key = m3u ? "n:" + original : "i:" + model.getId();
            SharedPreferences names = activity.getSharedPreferences(NAMES_FILE, Context.MODE_PRIVATE);
            String entry = profile(activity) + "|" + section + "|" + key;
            if (m3u && name.equals(original)) names.edit().remove(entry).apply();
            else names.edit().putString(entry, name).apply();
            newName = withName(oldName, name);
        }

        for (CategoryModel category : saved) {
            if (category != null && sameCategory(category, model.getId(), oldName)) category.setName(newName);
        }
        model.setName(newName);
        save(preferences, section, saved);
    }

    /** The shown part of a category name: "123!@#%Sports" gives "Sports"; other names stay. */
    static String cleanName(String name) {
        if (name == null) return "";
        int mark = name.indexOf(MARK);
        return mark < 0 ? name : name.substring(mark + MARK.length());
    }

    /** The playlist group an M3U category shows under that name (the name itself if not renamed). */
    static String originalCategoryName(int section, String shown) {
        Context context = application();
        return context == null ? shown : originalCategoryName(context, section, shown);
    }

    /** The application once it is attached, else null. */
    static Context application() {
        LTVApp app = LTVApp.getInstance();
        return app != null && app.getBaseContext() != null ? app : null;
    }

    private static String originalCategoryName(Context context, int section, String shown) {
        String prefix = profile(context) + "|" + section + "|n:";
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(NAMES_FILE, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && shown.equals(entry.getValue())) {
                return entry.getKey().substring(prefix.length());
            }
        }
        return shown;
    }

    /** The current profile's renames, keyed "section|key". */
    private static Map<String, String> renames(Context context) {
        HashMap<String, String> renames = new HashMap<>();
        if (context == null) return renames;
        String prefix = profile(context) + "|";
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(NAMES_FILE, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                renames.put(entry.getKey().substring(prefix.length()), (String) entry.getValue());
            }
        }
        return renames;
    }

    private static boolean renamedTo(Map<String, String> renames, String key, String shown) {
        for (int section = LIVE; section <= SERIES; section++) {
            if (shown.equals(renames.get(section + "|" + key))) return true;
        }
        return false;
    }

    /** Keys of a fresh category: "i:&lt;id&gt;" for a server category, "n:&lt;group&gt;" for an M3U one. */
    private static String key(CategoryModel category) {
        String name = category.getName();
        return name.contains(MARK) ? "n:" + cleanName(name) : "i:" + category.getId();
    }

    /** A saved M3U category is also known by the group it was renamed from. */
    private static List<String> savedKeys(CategoryModel saved, Map<String, String> renames) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(key(saved));
        if (saved.getName().contains(MARK)) {
            String shown = cleanName(saved.getName());
            for (Map.Entry<String, String> entry : renames.entrySet()) {
                int bar = entry.getKey().indexOf('|');
                String key = entry.getKey().substring(bar + 1);
                if (key.startsWith("n:") && shown.equals(entry.getValue()) && !keys.contains(key)) keys.add(key);
            }
        }
        return keys;
    }

    private static int position(Map<String, Integer> positions, CategoryModel category) {
        Integer at = positions.get(key(category));
        return at == null ? Integer.MAX_VALUE : at;
    }

    /** The name with its shown part replaced, keeping an M3U "millis!@#%" prefix. */
    private static String withName(String name, String shown) {
        int mark = name.indexOf(MARK);
        return mark < 0 ? shown : name.substring(0, mark + MARK.length()) + shown;
    }

    /** The markers the adult scans look for in a category name. */
    private static boolean isAdult(String name) {
        String lower = name.toLowerCase();
        return lower.contains("adult") || lower.contains("xxx") || lower.contains("porn");
    }

    private static boolean sameCategory(CategoryModel category, String id, String name) {
        return category.getName().equals(name) && (id == null ? category.getId() == null : id.equals(category.getId()));
    }

    private static boolean isGroup(PreferenceHelper preferences, CategoryModel model) {
        try {
            int id = Integer.parseInt(model.getId());
            if (id < 6000 || id % 1000 != 0) return false;
        } catch (NumberFormatException notGroup) {
            return false;
        }
        return preferences.getSharedPreferenceMyGroupCategory().contains(model.getName());
    }

    private static String profile(Context context) {
        return new PreferenceHelper(context).getSharedPreferenceUserId();
    }

    private static List<CategoryModel> stored(PreferenceHelper preferences, int section) {
        if (section == MOVIES) return preferences.getSharedPreferenceVodCategory();
        if (section == SERIES) return preferences.getSharedPreferenceSeriesCategoryModel();
        return preferences.getSharedLiveCategoryModels();
    }

    private static void save(PreferenceHelper preferences, int section, List<CategoryModel> categories) {
        if (section == MOVIES) preferences.setSharedPreferenceVodCategory(categories);
        else if (section == SERIES) preferences.setSharedPreferenceSeriesCategory(categories);
        else preferences.setSharedPreferenceLiveCategory(categories);
    }
}
