/*
 * Walks the activity's content view tree after layout and tunes each RecyclerView it finds through
 * reflection: item animations off, fixed size declared, and an item view cache of 6. The
 * configured weak map records tuned lists so repeated walks skip them without keeping views alive.
 * If reflection fails, for example when the class is absent, the error is ignored and the walk
 * still descends into children.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

final class MenuPerformance {

    static final WeakHashMap<View, Boolean> configured = new WeakHashMap<>();

    static void apply(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root != null) {
            // Posted so the walk sees the view tree after it has been attached and laid out.
            root.post(() -> walk(root));
        }
    }

    static void walk(View view) {
        try {
            Class<?> recyclerType = Class.forName("androidx.recyclerview.widget.RecyclerView");
            if (recyclerType.isInstance(view) && !configured.containsKey(view)) {
                recyclerType.getMethod("setItemAnimator", Class.forName(
                        "androidx.recyclerview.widget.RecyclerView$ItemAnimator"))
                        .invoke(view, new Object[] { null });
                recyclerType.getMethod("setHasFixedSize", boolean.class).invoke(view, true);
                recyclerType.getMethod("setItemViewCacheSize", int.class).invoke(view, 6);
                configured.put(view, true);
            }
        } catch (Exception ignored) {
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                walk(group.getChildAt(index));
            }
        }
    }
}
