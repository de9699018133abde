/*
 * Debounces focused-channel info updates for live activities. schedule cancels the activity's
 * pending update, records the current category_pos, and posts a Pending 160ms later on the main
 * thread. When it runs, the Pending applies the info only if it is still the activity's latest
 * request and neither pre_channel_pos nor category_pos has changed. It applies it by reflectively
 * calling applyFocusedChannelInfo.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Debounces focused-channel info updates for live activities. */
public final class LiveFocus {
    /**
     * All pending updates run on the main looper.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most one pending update per activity. Weak keys do not keep a destroyed activity
     * reachable.
     */
    static final WeakHashMap<Activity, Pending> pending = new WeakHashMap<>();

    /**
     * Throws if the field cannot be read or does not hold a Number.
     */
    static int number(Activity activity, String field) throws Exception { return ((Number) LiveMenus.get(activity, field)).intValue(); }
    /**
     * Both removes the callback and sets cancelled, so a run that was already dequeued still
     * returns early.
     */
    public static void cancel(Activity activity) {
        Pending current = pending.remove(activity);
        if (current != null) {
            current.cancelled = true;
            main.removeCallbacks(current);
        }
    }

    /** @param channel the focused channel row. */
    public static void schedule(Activity activity, Object channel, int position) {
        cancel(activity);
        // cancel runs first, so a call with a null channel or a finishing activity still clears
        // the previous update.
        if (activity == null || channel == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // If category_pos cannot be read, nothing is scheduled.
            Pending request = new Pending(activity, channel, position, number(activity, "category_pos"));
            pending.put(activity, request);
            main.postDelayed(request, 160);
        } catch (Exception ignored) { }
    }

    static final class Pending implements Runnable {
        final WeakReference<Activity> owner;
        final Object row;
        final int position, category;
        boolean cancelled;

        Pending(Activity activity, Object row, int position, int category) {
            owner = new WeakReference<>(activity); this.row = row;
            this.position = position; this.category = category;
        }

        @Override public void run() {
            Activity activity = owner.get();
            // The identity check means only the most recently scheduled request for an activity
            // can apply.
            if (activity == null || cancelled || pending.get(activity) != this) return;
            pending.remove(activity);
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                // Skip when focus moved to another channel or category since scheduling.
                if (number(activity, "pre_channel_pos") != position
                    || number(activity, "category_pos") != category) return;
                // Requires a public method named applyFocusedChannelInfo that takes an Object. Any
                // failure is silently ignored.
                activity.getClass().getMethod("applyFocusedChannelInfo", Object.class).invoke(activity, row);
            } catch (Exception ignored) { }
        }
    }
}
