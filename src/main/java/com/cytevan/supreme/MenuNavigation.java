/*
 * Routes remote-control D-pad and back keys for the host app's menu activities, deciding which
 * category list, content grid or top-bar item takes focus. enter() prepares an activity once: it
 * keeps the soft keyboard hidden and posts a deferred initial focus. dispatch() handles each key
 * event and returns true when it consumed the key. Both reach views by resource-id name and reach
 * list methods and activity fields through reflection, so a missing view or member falls back to a
 * default instead of throwing. Per-activity state sits in weak maps: whether the user has moved,
 * whether setup ran, and a move counter that lets delayed focus retries detect they are stale.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class MenuNavigation {

    /**
     * Set by every D-pad key-down and every focusGrid call; once set, the posted initial focus in
     * enter() does nothing, so it cannot override the user's own choice.
     */
    private static final WeakHashMap<Activity, Boolean> touched = new WeakHashMap<>();
    /**
     * Guards the one-time setup in enter(); the viewport and pause calls above the check still run
     * on every call.
     */
    private static final WeakHashMap<Activity, Boolean> entered = new WeakHashMap<>();
    /**
     * Counter raised on each D-pad key-down and each focusGrid call; focusTop captures it, and its
     * delayed retries compare against it.
     */
    private static final WeakHashMap<Activity, Integer> moves = new WeakHashMap<>();

    public static boolean hasNavigated(Activity activity) {
        return touched.containsKey(activity);
    }

    public static void enter(Activity activity) {
        MenuViewport.apply(activity);
        PosterScrollPause.install(activity);
        if (entered.containsKey(activity)) {
            return;
        }
        entered.put(activity, true);
        // Keeps the keyboard hidden when the window gains focus, and pans rather than resizes the
        // layout if the keyboard does appear.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View search = view(activity, "et_search");
        // Stops D-pad focus landing on the search field from opening the keyboard.
        if (search instanceof EditText) {
            ((EditText) search).setShowSoftInputOnFocus(false);
        }
        if (search != null) {
            search.clearFocus();
        }

        // Initial focus: the category list if it has items, otherwise the content grid, otherwise the top bar.
        Runnable focus = () -> {
            // The runnable runs later, so the activity may be gone, or the user may already have
            // moved focus; in either case it must not steal focus.
            if (activity.isFinishing() || activity.isDestroyed() || hasNavigated(activity)) {
                return;
            }
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            View category = view(activity, "recycler_category");
            // The content list id depends on the activity's simple name: LiveActivity uses
            // recycler_channel, MovieActivity uses recycler_movie, and any other name uses
            // recycler_series.
            View content = view(activity, activity.getClass().getSimpleName().equals("LiveActivity")
                    ? "recycler_channel"
                    : activity.getClass().getSimpleName().equals("MovieActivity")
                    ? "recycler_movie"
                    : "recycler_series");
            View target = category != null && category.isShown() && count(category) > 0
                    ? category
                    : content;
            if (target != null && target.isShown() && count(target) > 0) {
                topEnabled(activity, false);
                int position = 0;
                try {
                    // If the stored category position is null or not a Number, the cast throws,
                    // position stays 0 and no selection is set.
                    position = target == category ? ((Number) LiveMenus.get(activity, "category_pos")).intValue() : 0;
                    // Clamps into the list, e.g. a stored 12 with 5 items becomes 4, and a
                    // negative value becomes 0.
                    position = Math.max(0, Math.min(count(target) - 1, position));
                    target.getClass().getMethod("setSelectedPosition", int.class)
                            .invoke(target, position);
                } catch (Exception ignored) {
                }
                target.setFocusable(true);
                target.requestFocus();
                childFocus(target, position);
            } else {
                topEnabled(activity, true);
                View home = view(activity, "txt_home");
                if (home != null) {
                    home.requestFocus();
                }
            }
        };
        // Runs once after the current layout pass and again 120 ms later, so a list that was still
        // empty or hidden on the first try can get focus on the second.
        activity.getWindow().getDecorView().post(focus);
        activity.getWindow().getDecorView().postDelayed(focus, 120);
    }

    private static void focusTop(Activity activity, View top) {
        if (top == null) {
            return;
        }
        // Null when no move has been counted yet; in that case the retries below skip.
        Integer generation = moves.get(activity);
        topEnabled(activity, true);
        top.setFocusable(true);
        top.setFocusableInTouchMode(true);
        top.requestFocus();
        // Re-apply focus unless another key move happened in the meantime.
        Runnable keepFocus = () -> {
            // A retry stops if the activity is finishing or if any later move has changed the
            // counter since this call.
            if (activity.isFinishing() || generation == null || !generation.equals(moves.get(activity))) {
                return;
            }
            topEnabled(activity, true);
            top.requestFocus();
        };
        top.post(keepFocus);
        top.postDelayed(keepFocus, 80);
    }

    /**
     * Resolves a view from an id name in the app's package; callers null-check the result.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(
                name, "id", activity.getPackageName()));
    }

    /**
     * Walks up the parent chain, so it is true when focused is root itself or any descendant of
     * it.
     */
    private static boolean under(View focused, View root) {
        if (focused == null || root == null) {
            return false;
        }
        View current = focused;
        while (current != null) {
            if (current == root) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Returns -1 when getSelectedPosition is missing or fails; callers clamp -1 to 0 or treat it
     * as the first row.
     */
    private static int position(View view) {
        try {
            return ((Number) view.getClass().getMethod("getSelectedPosition")
                    .invoke(view)).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    // Number of rows of the grid's layout manager, read from its private field.
    private static int columns(View view) {
        // The result is at least 1 so it can be used as a divisor; with a value of 4, dispatch
        // treats positions 0–3 as the top row and 8 as a left-edge item.
        try {
            Object manager = view.getClass().getMethod("getLayoutManager").invoke(view);
            Field rows = manager.getClass().getDeclaredField("mNumRows");
            rows.setAccessible(true);
            return Math.max(1, rows.getInt(manager));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns 0 when there is no adapter or reflection fails, and callers treat that as an empty
     * list.
     */
    private static int count(View view) {
        try {
            Object adapter = view.getClass().getMethod("getAdapter").invoke(view);
            return adapter == null ? 0 : ((Number) adapter.getClass()
                    .getMethod("getItemCount").invoke(adapter)).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Calls the activity's own setFocusTopView(boolean); getDeclaredMethod only finds it on the
     * concrete class, and nothing happens if it is absent.
     */
    private static void topEnabled(Activity activity, boolean enabled) {
        try {
            Method set = activity.getClass().getDeclaredMethod("setFocusTopView", boolean.class);
            set.setAccessible(true);
            set.invoke(activity, enabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * The view holder is null when that item is not laid out, and then only the list itself keeps
     * focus.
     */
    private static void childFocus(View recycler, int position) {
        try {
            Object viewHolder = recycler.getClass()
                    .getMethod("findViewHolderForAdapterPosition", int.class)
                    .invoke(recycler, position);
            if (viewHolder != null) {
                View item = (View) Class.forName(
                        "androidx.recyclerview.widget.RecyclerView$ViewHolder")
                        .getField("itemView").get(viewHolder);
                item.setFocusable(true);
                item.requestFocus();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts as a move and marks the activity touched even when it returns false, so pending
     * focusTop retries are cancelled either way. It returns false for a null, non-visible or empty
     * grid so the caller can try the other list.
     */
    private static boolean focusGrid(Activity activity, View grid) {
        moves.put(activity, moves.containsKey(activity) ? moves.get(activity) + 1 : 1);
        touched.put(activity, true);
        if (grid == null || grid.getVisibility() != View.VISIBLE || count(grid) == 0) {
            return false;
        }
        topEnabled(activity, false);
        // Clamps the current selection, e.g. -1 becomes 0 and 10 in a 6-item list becomes 5.
        int position = Math.max(0, Math.min(position(grid), count(grid) - 1));
        try {
            grid.getClass().getMethod("setSelectedPosition", int.class).invoke(grid, position);
        } catch (Exception ignored) {
        }
        grid.setFocusable(true);
        grid.requestFocus();
        childFocus(grid, position);
        // The item's view holder may only exist after the next layout, so the child is refocused
        // then, but only if the grid kept focus and the selection did not change.
        grid.post(() -> {
            if (grid.hasFocus() && position(grid) == position) {
                childFocus(grid, position);
            }
        });
        return true;
    }

    private static boolean full(Activity activity) {
        try {
            // Reads the activity's public is_full field; it is false when the field is missing.
            return activity.getClass().getField("is_full").getBoolean(activity);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean dispatch(Activity activity, KeyEvent event) {
        int key = event.getKeyCode();
        String name = activity.getClass().getSimpleName();
        if (key == KeyEvent.KEYCODE_BACK &&
                (name.equals("MovieActivity") || name.equals("SeriesActivity"))) {
            // For MovieActivity and SeriesActivity, back is consumed on every action and repeat;
            // only the first key-down opens the home activity named by the intent, with
            // clear-top/single-top, and finishes this one.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                activity.startActivity(new Intent()
                        .setClassName(activity, "com.fenvozo.livestore.activities.HomeActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                activity.finish();
            }
            return true;
        }
        // D-pad codes UP, DOWN, LEFT and RIGHT are contiguous, so this range check keeps just
        // those four, and only their key-down events.
        if (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_RIGHT ||
                event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        PosterScrollPause.moving(activity);
        touched.put(activity, true);
        moves.put(activity, moves.containsKey(activity) ? moves.get(activity) + 1 : 1);
        try {
            // In LiveActivity with is_full set, only up/down inside the category or channel list
            // are handled. The selection moves by one within the list's bounds (UP at 0 stays 0),
            // and the result is written into the activity's pre_category_pos or pre_channel_pos
            // field; any other key passes through.
            if (activity.getClass().getName().endsWith("LiveActivity") && full(activity)) {
                View focused = activity.getCurrentFocus();
                View category = view(activity, "recycler_category");
                View channel = view(activity, "recycler_channel");
                View target = under(focused, category) ? category
                        : under(focused, channel) ? channel : null;
                if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) &&
                        target != null && target.getVisibility() == View.VISIBLE) {
                    int next = Math.max(0, Math.min(count(target) - 1,
                            position(target) + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
                    target.getClass().getMethod("setSelectedPosition", int.class).invoke(target, next);
                    activity.getClass().getField(target == category
                            ? "pre_category_pos" : "pre_channel_pos").setInt(activity, next);
                    focusGrid(activity, target);
                    return true;
                }
                return false;
            }
            View focused = activity.getCurrentFocus();
            // Top-bar slots in left-to-right order; left/right moves to the neighbouring slot.
            String[] names = {"txt_home", "txt_live", "txt_movie", "txt_series", "et_search"};
            View[] top = new View[names.length];
            int topIndex = -1;
            for (int index = 0; index < names.length; index++) {
                top[index] = view(activity, names[index]);
                // When et_search is missing or hidden, ly_main_search fills the fifth slot, and
                // focus inside ly_main_search counts as slot 4 either way.
                if (index == 4 && (top[index] == null || top[index].getVisibility() != View.VISIBLE)) {
                    top[index] = view(activity, "ly_main_search");
                }
                if (under(focused, top[index]) || index == 4 &&
                        under(focused, view(activity, "ly_main_search"))) {
                    topIndex = index;
                }
            }
            View category = view(activity, "recycler_category");
            View channel = view(activity, "recycler_channel");
            // The content list falls back from channel to movie to series ids, depending on which
            // one the layout has.
            if (channel == null) {
                channel = view(activity, "recycler_movie");
            }
            if (channel == null) {
                channel = view(activity, "recycler_series");
            }
            if (topIndex >= 0) {
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up from the top bar is consumed so focus stays in the bar.
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (focused != null) {
                        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                    // Home and live (slots 0 and 1) go down to the category list and the rest go
                    // to content; if that list can't take focus, the other one is tried.
                    View grid = topIndex <= 1 ? category : channel;
                    if (!focusGrid(activity, grid)) {
                        focusGrid(activity, grid == channel ? category : channel);
                    }
                } else {
                    // In a search field that has text, left/right are not consumed, so the field
                    // itself handles them.
                    if (focused instanceof EditText && ((EditText) focused).length() > 0) {
                        return false;
                    }
                    // Clamps to slots 0–4, e.g. right from slot 4 stays at 4.
                    int next = Math.max(0, Math.min(4, topIndex +
                            (key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                    topEnabled(activity, true);
                    if (top[next] != null) {
                        top[next].setFocusable(true);
                        top[next].requestFocus();
                    }
                }
                return true;
            }
            View target = under(focused, category) ? category
                    : under(focused, channel) ? channel : null;
            if (target == null) {
                return false;
            }
            int position = position(target);
            // Leaves the list upward only from its top: position 0 (or -1) in the category list,
            // or any position below the column count in the content grid.
            if (key == KeyEvent.KEYCODE_DPAD_UP &&
                    position < (target == category ? 1 : columns(target))) {
                topEnabled(activity, true);
                boolean live = activity.getClass().getSimpleName().equals("LiveActivity");
                // From the category list, focus goes to slot 1 in LiveActivity and slot 0
                // otherwise; from content, it goes to slot 2 only in MovieActivity and slot 3
                // otherwise.
                focusTop(activity, target == category ? top[live ? 1 : 0]
                        : top[live || !activity.getClass().getSimpleName()
                        .equals("MovieActivity") ? 3 : 2]);
                return true;
            }
            // Down on the last item is consumed so focus cannot leave the list downward.
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && position >= count(target) - 1) {
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && target == channel) {
                if (activity.getClass().getName().endsWith("LiveActivity")) {
                    return focusGrid(activity, category);
                }
                // Outside LiveActivity, left returns to the category list only from the first
                // column, e.g. with 4 columns position 8 goes back and position 9 falls through to
                // default handling.
                int columns = columns(channel);
                if (columns <= 1 || position % columns == 0) {
                    return focusGrid(activity, category);
                }
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && target == category) {
                return focusGrid(activity, channel);
            }
        } catch (Exception error) {
            // Reflection failures, such as a missing pre_ position field, are logged and the key
            // is left unconsumed.
            Log.w("SupremeNavigation", "Focus route failed", error);
        }
        return false;
    }
}
