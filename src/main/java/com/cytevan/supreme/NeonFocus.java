/*
 * Makes views focusable and starts or stops a frame animation in their background as focus comes
 * and goes. bind installs a new NeonFocus listener per view and starts the animation at once if
 * the view already has focus. bindHome applies this to a fixed set of home-screen ids plus one id
 * looked up by name at runtime. pulse looks through a StateListDrawable to its current drawable
 * and acts only when that is an AnimationDrawable.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

/**
 * Neon focus glow for clickable views.
 */
public class NeonFocus implements View.OnFocusChangeListener {

    /**
     * Null-safe. It replaces any focus listener already on the view.
     */
    public static void bind(View view) {
        if (view == null) return;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= 26) {
            // Suppress the system focus highlight.
            view.setDefaultFocusHighlightEnabled(false);
        }
        view.setOnFocusChangeListener(new NeonFocus());
        // A view that already has focus gets no focus-change event, so its animation is started
        // directly.
        if (view.hasFocus()) {
            pulse(view, true);
        }
    }

    private static void bindId(Activity activity, int id) {
        // id 0 covers a name that getIdentifier could not resolve, and a view missing from the
        // layout is passed on as null and ignored by bind.
        if (activity == null || id == 0) return;
        bind(activity.findViewById(id));
    }

    public static void bindHome(Activity activity) {
        if (activity == null) return;
        bindId(activity, com.fenvozo.livestore.R.id.ly_live);
        bindId(activity, com.fenvozo.livestore.R.id.ly_movie);
        bindId(activity, com.fenvozo.livestore.R.id.ly_series);
        bindId(activity, com.fenvozo.livestore.R.id.ly_setting);
        bindId(activity, com.fenvozo.livestore.R.id.ly_change);
        bindId(activity, com.fenvozo.livestore.R.id.ly_reload);
        bindId(activity, com.fenvozo.livestore.R.id.ly_exit);
        bindId(activity, com.cytevan.migrationlab.R.id.prompt);
        bindName(activity, "ly_sports");
    }

    private static void bindName(Activity activity, String name) {
        if (activity == null || name == null) return;
        // getIdentifier returns 0 when no such id exists in the app's package, so a layout without
        // ly_sports is skipped.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        bindId(activity, id);
    }

    private static void pulse(View view, boolean focused) {
        if (view == null) return;
        try {
            Drawable background = view.getBackground();
            if (background == null) return;
            if (background instanceof StateListDrawable) {
                // getCurrent reflects the drawable state at the moment of the call, so the
                // animation started or stopped is the one for the current focus state.
                background = ((StateListDrawable) background).getCurrent();
            }
            // Backgrounds that are neither animations nor state lists wrapping one are left
            // untouched.
            if (!(background instanceof AnimationDrawable)) return;
            AnimationDrawable animation = (AnimationDrawable) background;
            if (focused) {
                animation.start();
            } else {
                animation.stop();
            }
        } catch (Throwable ignored) {
            // never crash UI over cosmetic glow
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        pulse(view, focused);
    }
}
