/*
 * Releases resources tied to an activity that is going away. The steps run in order: voice input,
 * the loading cancellation for StartupPlaylistActivity, closing the realm of BaseActivity
 * subclasses, and pruning the keyboard helper's static STATES map. Each step after the voice input
 * step swallows its own failure, so a later step still runs when an earlier one fails. owner()
 * unwraps a context to the Activity behind it.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/** Releases voice, database and keyboard resources held for an activity. */
public final class KeyboardLifetime {
    /**
     * Follows getBaseContext() through ContextWrapper layers until it finds an Activity. It
     * returns null for a chain with no Activity, and it stops early if a wrapper returns itself as
     * its base.
     */
    static Activity owner(Context context) {
        for (Context current = context; current instanceof ContextWrapper; current = ((ContextWrapper) current).getBaseContext()) {
            if (current instanceof Activity) return (Activity) current;
            if (((ContextWrapper) current).getBaseContext() == current) break;
        }
        return null;
    }

    public static void destroy(Activity owner) {
        VoiceInput.destroy(owner);
        if (owner instanceof StartupPlaylistActivity) {
            try { LiveMenus.call(owner, "cancelLoading", false); } catch (Exception ignored) { }
        }
        try {
            Class<?> base = Class.forName("com.fenvozo.livestore.apps.BaseActivity");
            if (base.isInstance(owner)) {
                // getField only finds a public field named "realm", including one inherited from a
                // superclass.
                Field realm = base.getField("realm");
                Object instance = realm.get(owner);
                if (instance != null) {
                    instance.getClass().getMethod("close").invoke(instance);
                    // Nulling the field after close makes a second destroy call skip it.
                    realm.set(owner, null);
                }
            }
        } catch (Exception ignored) { }
        try {
            Class<?> helper = Class.forName("com.fenvozo.livestore.helper.ArabicKeyboardHelper");
            Field field = helper.getDeclaredField("STATES");
            field.setAccessible(true);
            // The iterator is used so entries can be removed while the map is traversed.
            Iterator<? extends Map.Entry<?, ?>> states = ((Map<?, ?>) field.get(null)).entrySet().iterator();
            while (states.hasNext()) {
                Map.Entry<?, ?> entry = states.next();
                Object root = entry.getKey();
                // rootOwner is null when the key is not a View or its context leads to no
                // Activity.
                Activity rootOwner = root instanceof View ? owner(((View) root).getContext()) : null;
                // Keep states whose root belongs to another live activity.
                if (root != null && rootOwner != owner && (rootOwner == null || !rootOwner.isDestroyed())) continue;
                // An entry reaches here when its root is null, its root belongs to this owner, or
                // its root's activity is already destroyed. A View root with no findable activity
                // is kept.
                Object state = entry.getValue();
                if (state != null) {
                    // The hide method is looked up with the exact runtime class of the state
                    // object as its parameter type.
                    Method hide = helper.getDeclaredMethod("hide", state.getClass());
                    hide.setAccessible(true);
                    hide.invoke(null, state);
                }
                states.remove();
            }
        } catch (Exception e) {
            // Pruning stops at the first failure, and entries removed before it stay removed.
            Log.w("SupremeKeyboard", "Keyboard cleanup unavailable", e);
        }
    }
}
