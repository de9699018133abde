/*
 * Builds the "category · #position" text shown under search results and passes it to a
 * SearchCardText. bind resolves the hosting Activity from a view holder. It leaves the title
 * single-line when the search box is empty, and otherwise asks label for the text. label reads the
 * activity's private fields and calls its database controller by reflection, matching the item to
 * its category and finding its index in that category's list. Matches and list queries are cached
 * per activity in a State, which is replaced whenever the category list, controller, sort position
 * or M3U mode changes.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SearchResultContext {
    /**
     * Per-activity cache. Both maps are access-ordered and evict the least recently used entry
     * once they pass 16 keys.
     */
    private static final class State {
        final LinkedHashMap<String, Object> origins = new LinkedHashMap<String, Object>(16, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) { return size() > 16; }
        };
        final LinkedHashMap<String, Object> queries = new LinkedHashMap<String, Object>(16, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) { return size() > 16; }
        };
        Object categories;
        Object controller;
        int sort;
        boolean m3u;
    }

    /**
     * Weak keys let a destroyed activity and its cached state be garbage-collected.
     */
    private static final WeakHashMap<Activity, State> STATES = new WeakHashMap<>();

    /**
     * Searches the runtime class and then each superclass for a declared field, so both private
     * and inherited fields are reachable. Throws NoSuchFieldException when no class declares the
     * name.
     */
    private static Object get(Object value, String name) throws Exception {
        Class<?> kind = value.getClass();
        while (kind != null) {
            try {
                Field field = kind.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(value);
            } catch (NoSuchFieldException ignored) {
                kind = kind.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object value, String name) throws Exception {
        // getMethod finds only public no-argument methods, including inherited ones.
        return value.getClass().getMethod(name).invoke(value);
    }

    private static String string(Object value, String name) throws Exception {
        Object result = call(value, name);
        return result == null ? "" : result.toString();
    }

    // Drops everything up to and including the "!@#%" marker.
    private static String clean(String value) {
        // For "EN!@#%Action" the result is "Action"; text without the marker is returned
        // unchanged.
        int marker = value.indexOf("!@#%");
        return marker < 0 ? value : value.substring(marker + 4);
    }

    public static String label(Activity activity, Object item) throws Exception {
        // Series and movies are told apart by the item's class name. They use separate cache keys
        // and separate controller queries.
        boolean series = item.getClass().getName().contains("SeriesModel");
        String categoryId = string(item, "getCategory_id");
        String categoryName = string(item, "getCategory_name");
        Object categories = get(activity, "categoryModels");
        boolean m3u = (Boolean) call(get(activity, "preferenceHelper"), "getSharedPreferenceISM3U");
        int sort = ((Number) get(activity, "sort_pos")).intValue();
        ClassLoader loader = activity.getClassLoader();
        Class<?> controllerClass = loader.loadClass("com.fenvozo.livestore.helper.RealmController");
        Object controller = controllerClass.getMethod("with").invoke(null);
        State state = STATES.get(activity);
        // Comparisons are by identity. A new category list or controller instance, or a changed
        // sort or mode, discards both caches so that old matches and lists are not reused.
        if (state == null || state.categories != categories || state.controller != controller || state.sort != sort || state.m3u != m3u) {
            state = new State();
            state.categories = categories;
            state.controller = controller;
            state.sort = sort;
            state.m3u = m3u;
            STATES.put(activity, state);
        }
        // M3U mode keys and matches by category name; otherwise it uses the category id.
        String key = (series ? "s:" : "m:") + (m3u ? categoryName : categoryId);
        Object origin = state.origins.get(key);
        if (origin == null) {
            for (Object candidate : (Iterable<?>) categories) {
                String id = string(candidate, "getId");
                // Skips the all, favourites and resume pseudo-categories so that an item resolves
                // to a real category.
                if (id.equals("all_id") || id.equals("fav_id") || id.equals("resume_id")) continue;
                if ((!m3u && !categoryId.isEmpty() && categoryId.equals(id))
                        || (m3u && !categoryName.isEmpty() && clean(categoryName).equals(clean(string(candidate, "getName"))))) {
                    origin = candidate;
                    break;
                }
            }
        }
        Class<?> modelClass = loader.loadClass("com.fenvozo.livestore.models.CategoryModel");
        // When no category matches, a new model carrying the item's own id and name stands in for
        // the query.
        if (origin == null) {
            origin = modelClass.getConstructor().newInstance();
            modelClass.getMethod("setId", String.class).invoke(origin, categoryId);
            modelClass.getMethod("setName", String.class).invoke(origin, categoryName);
        }
        // Stores the origin so that later calls with the same key skip the scan.
        state.origins.put(key, origin);
        String category = clean(string(origin, "getName"));
        if (category.isEmpty()) category = clean(categoryName);
        // With no usable name, no context line is shown at all.
        if (category.isEmpty()) return "";
        Object query = state.queries.get(key);
        if (query == null) {
            query = controllerClass.getMethod(series ? "getSeriesModelsByCategory" : "getMovieModelsByCategory", modelClass, String.class, boolean.class, int.class)
                    .invoke(controller, origin, "", m3u, sort);
            state.queries.put(key, query);
        }
        // indexOf is looked up on the runtime class of the controller's result and called with the
        // item itself.
        Method method = query.getClass().getMethod("indexOf", Object.class);
        method.setAccessible(true);
        int position = ((Number) method.invoke(query, item)).intValue();
        // The zero-based index becomes a one-based ordinal; for example, position 4 in "Action"
        // yields "Action  ·  #5". An item that is not found gives the category alone.
        return category + (position < 0 ? "" : "  \u00b7  #" + (position + 1));
    }

    public static void bind(Object holder, Object row, Object item) {
        try {
            Context value = (Context) get(holder, "context");
            while (value instanceof ContextWrapper && !(value instanceof Activity)) value = ((ContextWrapper) value).getBaseContext();
            if (!(value instanceof Activity)) return;
            Activity activity = (Activity) value;
            TextView title = (TextView) get(row, "txt_name");
            TextView search = (TextView) get(activity, "et_search");
            String name = string(item, "getName");
            // Titles that are not a SearchCardText are left untouched.
            if (!(title instanceof SearchCardText)) return;
            SearchCardText text = (SearchCardText) title;
            // A blank or absent search box restores the plain single-line title and the default
            // accessibility text.
            if (search == null || search.getText().toString().trim().isEmpty()) {
                text.clearContext();
                text.setSingleLine(true);
                text.setContentDescription(null);
                return;
            }
            String context = label(activity, item);
            if (context.isEmpty()) {
                text.clearContext();
                text.setSingleLine(true);
                text.setContentDescription(null);
                return;
            }
            // Two lines are enabled before setContext so that the name and the detail text both
            // fit.
            text.setSingleLine(false);
            text.setMaxLines(2);
            text.setContext(name, context);
            // Screen readers hear the name and context joined by a comma.
            text.setContentDescription(name + ", " + context);
        } catch (Exception error) {
            Log.w("SearchResultContext", error.getClass().getSimpleName());
        }
    }
}
