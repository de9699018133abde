/*
 * Makes the four named menu lists clip their content to a rounded rectangle with at least an 8 dp
 * inner padding. apply() resolves each id by name and skips names that don't exist; clip() ignores
 * views that aren't ViewGroups. Each setter runs only when its value differs, so repeated calls,
 * such as one from every MenuNavigation.enter(), change nothing after the first. One outline
 * provider per view is cached in a weak map, so later calls reuse it and the identity check below
 * holds.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.util.WeakHashMap;

public final class MenuViewport {

    private static final WeakHashMap<View, ViewOutlineProvider> OUTLINES = new WeakHashMap<>();

    private MenuViewport() {
    }

    public static void apply(Activity activity) {
        String[] ids = {"recycler_category", "recycler_channel", "recycler_movie", "recycler_series"};
        for (String name : ids) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id != 0) {
                clip(activity.findViewById(id));
            }
        }
    }

    public static void clip(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        if (!group.getClipChildren()) {
            group.setClipChildren(true);
        }
        if (!group.getClipToPadding()) {
            group.setClipToPadding(true);
        }
        // Minimum padding of 8 dp rounded to pixels and never below 1, e.g. 16 px at density 2.0;
        // any larger existing padding is kept.
        int guard = Math.max(1, Math.round(
                view.getResources().getDisplayMetrics().density * 8f));
        int start = Math.max(guard, view.getPaddingLeft());
        int top = Math.max(guard, view.getPaddingTop());
        int end = Math.max(guard, view.getPaddingRight());
        int bottom = Math.max(guard, view.getPaddingBottom());
        if (start != view.getPaddingLeft() || top != view.getPaddingTop() ||
                end != view.getPaddingRight() || bottom != view.getPaddingBottom()) {
            view.setPadding(start, top, end, bottom);
        }
        ViewOutlineProvider provider = OUTLINES.get(view);
        if (provider == null) {
            // Corner radius of 14 dp, e.g. 28 px at density 2.0.
            float radius = 14f * view.getResources().getDisplayMetrics().density;
            provider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View target, Outline outline) {
                    // Reads the current size each time the outline is computed, so the rounded
                    // clip follows resizes.
                    outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
                }
            };
            OUTLINES.put(view, provider);
        }
        if (view.getOutlineProvider() != provider) {
            view.setOutlineProvider(provider);
        }
        if (!view.getClipToOutline()) {
            view.setClipToOutline(true);
        }
    }
}
