/*
 * Supplies shared colours and backgrounds for panels, keys and buttons, each taking its highlight
 * from accent. role sorts a key label into a category, which key uses to choose between two
 * default looks; button applies that background, a matching text colour list and focus-on-touch to
 * a TextView.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.widget.TextView;

public final class UiPalette {

    /**
     * StartupPlaylistActivity owners take their accent from PlaylistDialogs; any other context,
     * including one with no owning Activity, uses ThemeKit.
     */
    public static int accent(Context context) {
        Activity activity = KeyboardLifetime.owner(context);
        return activity instanceof StartupPlaylistActivity
                ? PlaylistDialogs.accent(activity) : ThemeKit.accent(context);
    }

    public static GradientDrawable panel(Context context) {
        int accent = accent(context);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xF21C2B3C, 0xF0111C2B});
        drawable.setCornerRadius(PluginUi.dp(context, 18));
        drawable.setStroke(PluginUi.dp(context, 1), ThemeKit.tint(accent, 210));
        return drawable;
    }

    /**
     * Labels are lower-cased with the root locale and trimmed, so "Done " and "DONE" both give 6.
     * Checks run in order, so the first matching rule wins; anything unmatched is 0.
     */
    public static int role(String label) {
        String key = label.toLowerCase(java.util.Locale.ROOT).trim();
        if (key.equals("ar") || key.equals("en") || key.equals("de")) return 1;
        if (key.equals("aa") || key.equals("123") || key.equals("#+=")) return 2;
        if (key.contains("delete") || key.equals("clear") || key.equals("cancel")
                || key.equals("×")) return 3;
        if (key.equals("space") || key.equals("paste") || key.equals("copy")
                || key.startsWith("copy ") || key.startsWith("paste ")) return 4;
        if (key.equals("hide") || key.equals("back")) return 5;
        if (key.contains("voice") || key.equals("save") || key.equals("done")
                || key.equals("connect") || key.equals("add")) return 6;
        return 0;
    }

    public static int tone(Context context, int role) {
        return accent(context);
    }

    public static Drawable key(Context context, String label) {
        int role = role(label);
        int accent = accent(context);
        // The first matching state wins, so focused and pressed share the accent look, and the
        // empty state set, which matches anything, must stay last. Only role 0 versus non-zero
        // changes the default colours.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(context, accent, 0xFFEFF8FF, 9));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                shape(context, accent, 0xFFEFF8FF, 9));
        drawable.addState(new int[]{}, shape(context,
                role == 0 ? 0xFF263545 : 0xFF334657,
                role == 0 ? 0xFF526779 : 0xFF748B9D, 9));
        return drawable;
    }

    static Drawable shape(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(PluginUi.dp(context, radius));
        drawable.setStroke(PluginUi.dp(context, 1), stroke);
        return drawable;
    }

    public static void button(TextView button) {
        String key = button.getText().toString();
        // Buttons with empty text fall back to their content description for the role lookup.
        if (key.isEmpty() && button.getContentDescription() != null)
            key = button.getContentDescription().toString();
        tone(button.getContext(), role(key));
        button.setBackground(key(button.getContext(), key));
        button.setTextColor(new android.content.res.ColorStateList(
            new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
            new int[]{0xFF081522, 0xFF081522, 0xFFFFFFFF}));
        // Touch down requests focus so the focused look shows while pressing; returning false
        // keeps click handling working.
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();
            return false;
        });
    }

}
