/*
 * Pauses image requests while any view in an installed activity's window scrolls, then resumes
 * them once movement has stopped for 120 ms. Each movement, from the decor view's scroll listener
 * or from moving, pauses the request manager if it is not already paused and pushes the resume
 * back by another 120 ms. One application-wide lifecycle callback, registered on the first
 * install, detaches a destroyed activity's listener, drops a pending resume when the activity
 * stops and posts a resume when it starts again. Per-activity state lives in a static weak-keyed
 * map and is changed only from main-thread callbacks.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

// Pauses poster image requests while the activity's views are scrolling and
// resumes them shortly after the movement stops.
public final class PosterScrollPause {
    /**
     * Delayed resumes run on the main thread, where view-tree scroll callbacks also arrive, so the
     * unsynchronized paused flag is never touched from two threads by this class.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * State keeps only weak references to its activity, so the weak key can still be collected
     * once the activity is gone.
     */
    private static final WeakHashMap<Activity, State> STATES = new WeakHashMap<>();
    /**
     * The lifecycle callbacks are attached to the first installed activity's Application only
     * once, and later installs reuse them.
     */
    private static boolean registered;

    /**
     * Counts the pause and resume calls that actually reached the request manager.
     */
    @SuppressWarnings("unused") static int pauses, resumes;

    public static void install(Activity activity) {
        if (!registered) {
            registered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity created, Bundle bundle) {}
                @Override public void onActivityDestroyed(Activity destroyed) {
                    State state = STATES.remove(destroyed);
                    if (state != null) state.close();
                }
                @Override public void onActivityPaused(Activity paused) {}
                @Override public void onActivityResumed(Activity resumed) {}
                @Override public void onActivitySaveInstanceState(Activity saving, Bundle bundle) {}
                @Override public void onActivityStarted(Activity started) {
                    // Never leave the image queue paused after returning to the UI.
                    State state = STATES.get(started);
                    // A stop that cancelled the pending resume leaves paused true, so this post is
                    // the only thing that resumes requests after the activity comes back.
                    if (state != null && state.paused) UI.post(state);
                }
                @Override public void onActivityStopped(Activity stopped) {
                    State state = STATES.get(stopped);
                    // The paused flag is left as it is, so onActivityStarted can still tell that a
                    // resume is owed.
                    if (state != null) UI.removeCallbacks(state);
                }
            });
        }
        // A repeated install would add a second scroll listener, which would schedule the same
        // debounce twice.
        if (STATES.containsKey(activity)) return;
        State state = new State(activity);
        STATES.put(activity, state);
        // The decor view's observer reports scroll changes from every view in the window, not just
        // one list.
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnScrollChangedListener(state);
    }

    // Pauses requests the same way an ordinary scroll does.
    public static void moving(Activity activity) {
        // Does nothing for an activity that was never installed.
        State state = STATES.get(activity);
        if (state != null) state.move();
    }

    private static final class State implements ViewTreeObserver.OnScrollChangedListener, Runnable {
        final WeakReference<Activity> owner;
        final WeakReference<View> decor;
        /**
         * Empty until first use and held weakly, so it is looked up again after it has been
         * collected.
         */
        WeakReference<Object> manager = new WeakReference<>(null);
        /**
         * True from a successful pause call until run clears it.
         */
        boolean paused;

        State(Activity activity) {
            owner = new WeakReference<>(activity);
            decor = new WeakReference<>(activity.getWindow().getDecorView());
        }

        /**
         * Returns the cached manager, or gets one by calling a static with(Context) method on a
         * class loaded by name. Returns null once the activity has been collected, and reflection
         * failures are thrown to callers, which swallow them.
         */
        Object manager() throws Exception {
            Object value = manager.get();
            if (value == null) {
                Activity activity = owner.get();
                if (activity == null) return null;
                value = Class.forName("com.fenvozo.livestore.utils.GlideApp")
                        .getMethod("with", Context.class).invoke(null, activity);
                manager = new WeakReference<>(value);
            }
            return value;
        }

        void move() {
            Activity activity = owner.get();
            // No pause and no rescheduling for an activity that is going away.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                // Only the first movement in a burst calls pauseRequests; later movements only
                // move the resume time back.
                if (!paused) {
                    Object value = manager();
                    if (value != null) {
                        value.getClass().getMethod("pauseRequests").invoke(value);
                        paused = true;
                        pauses++;
                    }
                }
            } catch (Exception ignored) {}
            // Removing before posting makes this a debounce: movements at 0, 50 and 100 ms give
            // one resume at 220 ms.
            UI.removeCallbacks(this);
            UI.postDelayed(this, 120);
        }

        @Override public void onScrollChanged() { move(); }

        @Override public void run() {
            Activity activity = owner.get();
            // Resumes only what this State paused, and only while the activity is still usable.
            if (paused && activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                try {
                    Object value = manager();
                    if (value != null) {
                        value.getClass().getMethod("resumeRequests").invoke(value);
                        resumes++;
                    }
                } catch (Exception ignored) {}
            }
            // Cleared even when the resume call failed or was skipped, so the next movement tries
            // to pause again.
            paused = false;
        }

        void close() {
            UI.removeCallbacks(this);
            View decorView = decor.get();
            // ViewTreeObserver throws when it is used after it has died, so removal is attempted
            // only on a live observer.
            if (decorView != null && decorView.getViewTreeObserver().isAlive())
                decorView.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
    }
}
