/*
 * Embeds a keyboard built by a helper class, loaded by reflection, into a caller-supplied
 * LinearLayout. It also holds a reflectively created State object whose fields are written through
 * set. The constructor fills State, asks the helper to build the key rows, then calls style(),
 * which resizes and rewires every key and ends by calling navigation() to link left/right focus
 * ids. press handles "Voice" and "Hide" locally and passes every other label to the helper's
 * press, restyling afterwards. close detaches State from the views and empties the key container.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/** Hosts the Arabic keyboard helper inline inside a caller-supplied layout. */
final class InlineKeyboard {
    final Activity activity;
    final LinearLayout box;
    final Runnable hide;
    /**
     * The reflectively created State instance; every helper call and every set call works on this
     * one object.
     */
    final Object state;
    final Class<?> helper, stateType;
    final LinearLayout keys;
    final int accent;
    final boolean compact;
    /**
     * Kept in step with State's "target" field by target(). navigation() reads it to send left
     * focus from the first key of each row back to the field.
     */
    EditText target;
    String last = "";

    /**
     * Throws if the helper class, its State class, a named field or buildKeyboard cannot be found.
     * The root, target, mode and upperCase fields are written before buildKeyboard is invoked with
     * the State.
     */
    InlineKeyboard(Activity activity, LinearLayout box, EditText target, int accent, boolean compact, Runnable hide) throws Exception {
        this.activity = activity;
        this.box = box;
        this.accent = accent;
        this.compact = compact;
        this.hide = hide;
        helper = Class.forName("com.fenvozo.livestore.helper.ArabicKeyboardHelper");
        stateType = Class.forName("com.fenvozo.livestore.helper.ArabicKeyboardHelper$State");
        Constructor<?> constructor = stateType.getDeclaredConstructor();
        constructor.setAccessible(true);
        state = constructor.newInstance();
        set("root", box);
        set("target", target);
        set("mode", 1);
        set("upperCase", false);
        Method build = helper.getDeclaredMethod("buildKeyboard", stateType);
        build.setAccessible(true);
        // buildKeyboard is static (null receiver), and its result must be a LinearLayout or the
        // cast throws.
        keys = (LinearLayout) build.invoke(null, state);
        set("keyboard", keys);
        keys.setTag("playlist_inline_keyboard");
        keys.setBackgroundColor(Color.TRANSPARENT);
        keys.setPadding(0, 0, 0, 0);
        box.addView(keys, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Assigned before style() because style() ends in navigation(), which uses target for the
        // left focus of each row's first key.
        this.target = target;
        style();
    }

    /**
     * Looks the field up on State on every call. It throws NoSuchFieldException if State has no
     * field of that name, and the field's own type must accept the value.
     */
    void set(String name, Object value) throws Exception {
        Field f = stateType.getDeclaredField(name);
        f.setAccessible(true);
        f.set(state, value);
    }

    void target(EditText field) {
        target = field;
        try {
            set("target", field);
        } catch (Exception ignored) {
        }
        // Relinks the first column of every row so its left focus points to the new field. If the
        // reflective set failed, the local target still changes.
        navigation();
    }

    /**
     * "Voice" and "Hide" never reach the helper. Voice starts voice input with State's current
     * "mode" value, and Hide runs the caller's callback.
     */
    void press(String key) {
        if (key.equals("Voice")) {
            try {
                VoiceInput.start(activity, target, ((Number) KeyboardStyle.get(state, "mode")).intValue());
            } catch (Exception ignored) {
            }
            return;
        }
        if (key.equals("Hide")) {
            hide.run();
            return;
        }
        try {
            Method press = helper.getDeclaredMethod("press", stateType, String.class);
            press.setAccessible(true);
            press.invoke(null, state, key);
            // Restyles after every helper press, which gives each key a new id and relinks focus.
            style();
        } catch (Exception e) {
            // Any failure, including an exception thrown inside the helper's press, ends in this
            // toast instead of propagating.
            Toast.makeText(activity, "This keyboard key is unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks each row of keys and sets its height to 30dp when compact, otherwise 34dp. Every
     * TextView child gets a fresh view id, sizing, the palette, and touch and click handlers.
     */
    void style() {
        ArrayList<View> orphaned = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < keys.getChildCount(); rowIndex++) {
            View row = keys.getChildAt(rowIndex);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            lp.height = PluginUi.dp(activity, compact ? 30.0F : 34.0F);
            row.setLayoutParams(lp);
            if (!(row instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!(child instanceof TextView)) continue;
                TextView key = (TextView) child;
                String label = key.getText().toString();
                // Ids are regenerated on each call, so navigation() must run afterwards to relink
                // focus.
                key.setId(View.generateViewId());
                key.setFocusableInTouchMode(true);
                // Multi-character labels get smaller text. For example, "123" gets 7 when compact
                // and 10 otherwise, while "a" gets 14 or 17.
                key.setTextSize(label.length() > 1 ? (compact ? 7 : 10) : (compact ? 14 : 17));
                key.setPadding(PluginUi.dp(activity, label.length() > 1 ? 1.0F : 2.0F), 0,
                        PluginUi.dp(activity, label.length() > 1 ? 1.0F : 2.0F), 0);
                key.setTextColor(Color.WHITE);
                UiPalette.button(key);
                key.setOnFocusChangeListener(null);
                // Requesting focus on touch-down and returning false lets the click listener still
                // fire.
                key.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) v.requestFocus();
                    return false;
                });
                key.setOnClickListener(v -> {
                    // After pressing one of these labels, focus moves to the first key of the
                    // first row. After any other label, the pressed view keeps focus.
                    boolean mode = Arrays.asList("AR", "EN", "DE", "Aa", "123", "#+=").contains(label);
                    press(label);
                    if (mode) focusFirst();
                    else v.requestFocus();
                });
                child.setTag("keyboard_" + label);
                orphaned.add(child);
            }
        }
        navigation();
    }

    /**
     * Left focus goes to the previous key, or to target for column 0 when target is set. Right
     * focus goes to the next key. At the row ends the index is clamped, so column 0 without a
     * target points to itself, and in a 3-key row column 2's right id is its own.
     */
    void navigation() {
        for (int r = 0; r < keys.getChildCount(); r++) {
            if (!(keys.getChildAt(r) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) keys.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View key = row.getChildAt(c);
                key.setNextFocusLeftId(c == 0 && target != null ? target.getId() : row.getChildAt(Math.max(0, c - 1)).getId());
                key.setNextFocusRightId(row.getChildAt(Math.min(row.getChildCount() - 1, c + 1)).getId());
            }
        }
    }

    /**
     * Does nothing if the first child is not a ViewGroup or has no children.
     */
    void focusFirst() {
        if (keys.getChildCount() > 0 && keys.getChildAt(0) instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) keys.getChildAt(0);
            if (row.getChildCount() > 0) row.getChildAt(0).requestFocus();
        }
    }

    /**
     * Clears State's references to the field and the views, ignoring reflection failures. It then
     * removes the key rows, though keys itself stays inside box.
     */
    void close() {
        try {
            set("target", null);
            set("root", null);
            set("keyboard", null);
        } catch (Exception ignored) {
        }
        target = null;
        keys.removeAllViews();
    }

}
