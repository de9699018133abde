/*
 * Restyles the keyboard that the host app builds, working only through reflection on its State
 * object. apply reads State's target to find the owning activity, gives the root a panel
 * background and 6dp padding, and appends a Voice button to the last row once. It then calls walk,
 * which applies the button palette to every TextView in the tree, including that new Button. get
 * is shared with InlineKeyboard to read State fields such as "mode".
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/** Styles the keyboard that the host app itself instantiates and manages. */
public final class KeyboardStyle {
    /**
     * Searches only fields declared on the object's own runtime class, not inherited ones. It
     * throws NoSuchFieldException when the name is absent.
     */
    static Object get(Object state, String name) throws Exception {
        Field field = state.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(state);
    }

    /** Applies the panel style to the given keyboard root and adds a voice key to its last row. */
    public static void apply(Object state, LinearLayout root) {
        try {
            EditText target = (EditText) get(state, "target");
            // With no target, or a target whose context leads to no Activity, the keyboard is left
            // unstyled.
            if (target == null) return;
            Activity activity = KeyboardLifetime.owner(target.getContext());
            if (activity == null) return;

            root.setBackground(UiPalette.panel(activity));
            int padding = PluginUi.dp(activity, 6);
            root.setPadding(padding, padding, padding, padding);
            if (root.getChildCount() > 0
                && root.getChildAt(root.getChildCount() - 1) instanceof LinearLayout) {
                LinearLayout action = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
                // The tag check stops repeated apply calls on the same row from adding a second
                // Voice button.
                if (action.findViewWithTag("keyboard_Voice") == null) {
                    Button voice = new Button(activity);
                    voice.setText("Voice");
                    voice.setAllCaps(false);
                    voice.setTextSize(11);
                    voice.setTag("keyboard_Voice");
                    voice.setContentDescription("Voice input");
                    voice.setFocusable(true);
                    voice.setFocusableInTouchMode(true);
                    // Padding here is in raw pixels, unlike the dp-based root padding.
                    voice.setPadding(2, 0, 2, 0);
                    voice.setOnClickListener(v -> {
                        try {
                            // Mode is read from State at click time, so it reflects the mode
                            // active when the button is pressed.
                            VoiceInput.start(activity, target, ((Number) get(state, "mode")).intValue());
                        } catch (Exception ignored) { }
                    });
                    // Weight 1.5 shares the row width with the siblings' weights, and width 0 lets
                    // the weight decide.
                    action.addView(voice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f));
                }
            }
            walk(root);
        } catch (Exception e) {
            // The exception itself is not passed to the log.
            Log.w("SupremeKeyboard", "Keyboard styling unavailable");
        }
    }

    /**
     * Depth-first over the whole tree. A Button is a TextView, so the Voice key is styled here
     * too, and every key loses any focus-change listener.
     */
    static void walk(View view) {
        if (view instanceof TextView) {
            TextView key = (TextView) view;
            UiPalette.button(key);
            key.setOnFocusChangeListener(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }
}
