/*
 * Stores subtitle look settings in a private preferences file and applies them to two targets. The
 * first is a sidecar TextView held by the playback session; the second is the player's own
 * subtitle view, reached through reflection and given an ExoPlayer caption style. Panel is a
 * dialog whose sliders and cycle buttons write those preferences directly and call refresh after
 * each change, so the subtitles behind it update live. While a panel is open, editing maps its
 * activity to the panel width plus a margin, and the dismiss listener removes that entry and
 * restyles once more. The methods share the keys color, size, font, bold, background, edge, height
 * and delay.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class SubtitleAppearance {
    static final String PREF = "supreme_subtitle_style";
    static final String[] FONT = {"Sans", "Serif", "Monospace", "Condensed", "Rounded"};
    static final String[] COLOR_NAMES = {"White", "Yellow", "Cyan", "Green", "Pink", "Orange"};
    static final String[] EDGE = {"Shadow", "Outline", "None"};
    /**
     * Parallel to COLOR_NAMES: the stored color index picks both the name shown in the panel and
     * the int at the same position here.
     */
    static final int[] COLORS = {-1, -6300, -9113601, -6553701, -22561, -17806};
    /**
     * Keys are held weakly, so a finished activity can drop out without an explicit remove; the
     * value is the open panel's width plus 12 dp.
     */
    static final WeakHashMap<Activity, Integer> editing = new WeakHashMap<>();

    static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }

    /**
     * Index 0 and any index outside 1..4 fall back to sans-serif; bold picks the BOLD style of the
     * same family.
     */
    static Typeface face(int index, boolean bold) {
        String family = index == 1 ? "serif" : index == 2 ? "monospace" : index == 3 ? "sans-serif-condensed"
            : index == 4 ? "sans-serif-rounded" : "sans-serif";
        return Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static void text(Activity a, TextView text) {
        SharedPreferences p = prefs(a);
        // Clamping negatives to 0 and wrapping with the modulus keeps a bad stored value in range,
        // e.g. 7 maps to 1 (Yellow).
        int colorIndex = Math.max(0, p.getInt("color", 0)) % COLORS.length;
        text.setTextColor(COLORS[colorIndex]);
        // setTextSize with a bare number uses sp units, so the default is 22 sp.
        text.setTextSize(p.getInt("size", 22));
        int fontIndex = p.getInt("font", 0);
        text.setTypeface(face(fontIndex, p.getBoolean("bold", false)));
        // Clearing the view background leaves only the span from content, which covers the text
        // itself rather than the whole view.
        text.setBackgroundColor(0);
        // Re-sets the current text so its background span picks up the latest opacity.
        content(a, text, text.getText().toString());
        int edge = p.getInt("edge", 0);
        // Edge 2 (None) uses radius 0, which removes the shadow layer; Outline (1) uses a centered
        // radius 5 halo; Shadow (0) and any other value use radius 3 offset by 1 and 2 px.
        text.setShadowLayer(edge == 2 ? 0 : (edge == 1 ? 5 : 3), edge == 1 ? 0 : 1,
            edge == 1 ? 0 : 2, Color.BLACK);
    }

    /**
     * Sets value as the view's text with a translucent black background spanning the whole string.
     */
    static void content(Activity a, TextView text, String value) {
        SpannableString styled = new SpannableString(value);
        // An EXCLUSIVE_EXCLUSIVE span cannot have zero length, so empty text is set without one.
        if (!value.isEmpty()) {
            int percent = prefs(a).getInt("background", 0);
            // Maps the 0..90 slider percent to an alpha byte, e.g. 40% gives 40 * 255 / 100 = 102.
            int alpha = percent * 255 / 100;
            styled.setSpan(new BackgroundColorSpan(Color.argb(alpha, 0, 0, 0)), 0, value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(styled);
    }

    /**
     * Returns the subtitle offset from the bottom edge in pixels: the height percent of the screen
     * height, but never below PluginUi.dp of 190 while controls are visible or 8 otherwise. E.g.
     * 5% of a 1080 px screen is 54 px, so the minimum wins whenever it is larger.
     */
    static int bottom(Activity a, boolean controlsVisible) {
        int percent = prefs(a).getInt("height", 5);
        int offset = a.getResources().getDisplayMetrics().heightPixels * percent / 100;
        int minimum = PluginUi.dp(a, controlsVisible ? 190 : 8);
        return Math.max(offset, minimum);
    }

    /**
     * Re-applies the current preferences to each subtitle target the activity has; called after
     * every panel change and on dismiss.
     */
    static void refresh(Activity a) {
        PluginPlaybackActivity session = NativeVodBridge.sessions.get(a);
        if (session != null && session.sidecar != null && session.sidecar.text != null) {
            text(a, session.sidecar.text);
            // Repositions the sidecar once its new size and font are set.
            session.sidecar.position();
        }
        // Styles the player's own subtitle view through reflection.
        try {
            Object view = NativeVodBridge.get(a, "playerView");
            Object target = SettingsLayouts.invoke(view, "getSubtitleView");
            // Players without a subtitle view stop here, leaving only the sidecar styled.
            if (target == null) return;
            SharedPreferences p = prefs(a);
            // Embedded styles and font sizes are turned off so the stored choices override what
            // the subtitle file carries.
            SettingsLayouts.invoke(target, "setApplyEmbeddedStyles", false);
            SettingsLayouts.invoke(target, "setApplyEmbeddedFontSizes", false);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, matching the sp size used for the sidecar.
            SettingsLayouts.invoke(target, "setFixedTextSize", 2, (float) p.getInt("size", 22));
            // The height percent becomes a fraction of the view height, e.g. 5 gives 0.05.
            SettingsLayouts.invoke(target, "setBottomPaddingFraction", p.getInt("height", 5) / 100f);
            // Loaded by name, so a missing ExoPlayer UI class ends in the ignored exception below.
            Class<?> captionClass = Class.forName("com.google.android.exoplayer2.ui.CaptionStyleCompat");
            // Arguments are foreground, background, window color, edge type, edge color and
            // typeface; the edge type maps Shadow 0 to 2 (drop shadow), Outline 1 to 1 (outline)
            // and None 2 to 0 (none).
            Object style = captionClass.getConstructor(
                int.class, int.class, int.class, int.class, int.class, Typeface.class).newInstance(
                COLORS[Math.max(0, p.getInt("color", 0)) % COLORS.length],
                Color.argb(p.getInt("background", 0) * 255 / 100, 0, 0, 0),
                Color.TRANSPARENT,
                p.getInt("edge", 0) == 2 ? 0 : (p.getInt("edge", 0) == 1 ? 1 : 2),
                Color.BLACK,
                face(p.getInt("font", 0), p.getBoolean("bold", false)));
            SettingsLayouts.invoke(target, "setStyle", style);
        } catch (Exception ignored) {}
    }

    static void open(PluginPlaybackActivity player) {
        new Panel(player).show();
    }

    /**
     * Settings dialog pinned to the right; controls collects each focusable row in insertion order
     * for D-pad navigation.
     */
    static final class Panel {
        final PluginPlaybackActivity player;
        final Activity activity;
        final Dialog dialog;
        final LinearLayout body;
        final ArrayList<View> controls = new ArrayList<>();

        Panel(PluginPlaybackActivity owner) {
            player = owner;
            activity = owner.host();
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(14);
            root.setPadding(pad, dp(12), pad, dp(10));
            GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-1341452780, -1005579493});
            glass.setCornerRadius(dp(20));
            glass.setStroke(dp(1), -11310987);
            root.setBackground(glass);
            LinearLayout heading = new LinearLayout(activity);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = label("Adjust subtitles", 18);
            title.setTypeface(null, Typeface.BOLD);
            heading.addView(title, new LinearLayout.LayoutParams(0, dp(36), 1));
            Button done = button("Done", dialog::dismiss);
            heading.addView(done, new LinearLayout.LayoutParams(dp(74), dp(36)));
            root.addView(heading);
            ScrollView scroll = new ScrollView(activity);
            body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body);
            // Height 0 with weight 1 gives the scroll area whatever space is left under the
            // heading, so the Done row stays in place while the rows scroll.
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

            // Ranges and defaults here match the fallbacks read by text, bottom and refresh, so
            // the panel shows the same value that is applied.
            slider("Height", "height", 1, 50, 5, "% above bottom");
            slider("Size", "size", 14, 48, 22, "sp");
            cycle("Color", "color", COLOR_NAMES);
            slider("Background", "background", 0, 90, 0, "% opacity");
            cycle("Font", "font", FONT);
            cycle("Edge", "edge", EDGE);
            Button bold = button("", null);
            Runnable boldText = () -> bold.setText("Bold: " + (prefs(activity).getBoolean("bold", false) ? "On" : "Off"));
            boldText.run();
            bold.setOnClickListener(view -> {
                // Flips the stored flag, then relabels the button and restyles the subtitles.
                prefs(activity).edit().putBoolean("bold", !prefs(activity).getBoolean("bold", false)).apply();
                boldText.run();
                update();
            });
            body.addView(bold, new LinearLayout.LayoutParams(-1, dp(36)));
            controls.add(bold);
            // Stored as a signed delay in ms; the bar moves 100 ms per key press.
            slider("Timing", "delay", -10000, 10000, 0, "ms (+ = later)");
            Button reset = button("Reset defaults", () -> {
                // Clearing removes every key, delay included, so every reader falls back to its
                // default.
                prefs(activity).edit().clear().apply();
                dialog.dismiss();
                refresh(activity);
                // A fresh panel is built because the existing sliders and labels still show the
                // old values.
                new Panel(player).show();
            });
            body.addView(reset, new LinearLayout.LayoutParams(-1, dp(36)));
            controls.add(reset);

            // Chains focus through controls in insertion order; the first goes up to Done, and the
            // last points down to itself, so focus stops at the end.
            for (int i = 0; i < controls.size(); i++) {
                View control = controls.get(i);
                control.setNextFocusUpId(i == 0 ? done.getId() : controls.get(i - 1).getId());
                control.setNextFocusDownId(controls.get(Math.min(controls.size() - 1, i + 1)).getId());
            }
            done.setNextFocusDownId(controls.get(0).getId());
            dialog.setContentView(root);
            // Runs on any dismissal, whether by Done, back or Reset: it drops the editing entry
            // and restyles without the panel.
            dialog.setOnDismissListener(ignored -> {
                editing.remove(activity);
                refresh(activity);
            });
            // Applies the stored style once so the subtitles match the panel from the start.
            update();
        }

        int dp(float value) {
            return PluginUi.dp(activity, value);
        }

        TextView label(String value, int sp) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextColor(Color.WHITE);
            view.setTextSize(sp);
            return view;
        }

        /**
         * The null check lets rows create a button first and set their own click listener
         * afterwards; the generated id is what the focus chain refers to.
         */
        Button button(String value, Runnable action) {
            Button button = PluginUi.button(activity, value, () -> {
                if (action != null) action.run();
            });
            button.setId(View.generateViewId());
            button.setTextSize(12);
            button.setPadding(dp(8), 0, dp(8), 0);
            return button;
        }

        /**
         * Adds a labeled SeekBar for an int preference in [min, max]. Progress starts at 0, so it
         * holds value minus min; e.g. Timing spans -10000..10000, so max is 20000 and a stored 0
         * sits at progress 10000.
         */
        void slider(String name, String key, int min, int max, int fallback, String suffix) {
            TextView label = label("", 12);
            label.setPadding(0, dp(5), 0, 0);
            body.addView(label);
            SeekBar bar = new SeekBar(activity);
            bar.setId(View.generateViewId());
            bar.setFocusable(true);
            bar.setFocusableInTouchMode(true);
            bar.setContentDescription(name);
            bar.setMax(max - min);
            bar.setKeyProgressIncrement(key.equals("delay") ? 100 : 1);
            bar.setProgress(prefs(activity).getInt(key, fallback) - min);
            bar.setProgressTintList(ColorStateList.valueOf(-2710288));
            bar.setThumbTintList(ColorStateList.valueOf(-1189633));
            Runnable update = () -> label.setText(name + ": " + (bar.getProgress() + min) + " " + suffix);
            update.run();
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int value, boolean user) {
                    update.run();
                    // Only user moves are saved, so the setProgress call during setup never writes
                    // a preference.
                    if (user) {
                        prefs(activity).edit().putInt(key, value + min).apply();
                        Panel.this.update();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {}

                @Override
                public void onStopTrackingTouch(SeekBar s) {}
            });
            body.addView(bar, new LinearLayout.LayoutParams(-1, dp(28)));
            controls.add(bar);
        }

        /**
         * Button that steps a stored index through values and wraps to 0 after the last, e.g. font
         * 4 (Rounded) goes to 0 (Sans).
         */
        void cycle(String name, String key, String[] values) {
            Button button = button("", null);
            Runnable update = () -> button.setText(name + ": "
                + values[Math.max(0, prefs(activity).getInt(key, 0)) % values.length] + "   >");
            update.run();
            button.setContentDescription(name);
            button.setOnClickListener(view -> {
                int next = (prefs(activity).getInt(key, 0) + 1) % values.length;
                prefs(activity).edit().putInt(key, next).apply();
                update.run();
                Panel.this.update();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(36));
            params.topMargin = dp(4);
            body.addView(button, params);
            controls.add(button);
        }

        void update() {
            refresh(activity);
        }

        void show() {
            try {
                // Looked up by reflection; if the lookup fails, the controls stay as they are.
                View control = (View) NativeVodBridge.get(activity, "ly_control");
                control.setVisibility(View.GONE);
            } catch (Exception ignored) {}
            DialogStyle.show(dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // A transparent background with no dimming keeps the video visible, so changes can
                // be judged live.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
                // Width is 300 dp capped at 43% of the screen width, e.g. 0.43 * 1280 px = 550 px.
                int width = Math.min(dp(300), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.43f));
                window.setLayout(width, -1);
                // Registers the open panel for this activity with its width plus a 12 dp gap; the
                // dismiss listener removes it.
                editing.put(activity, width + dp(12));
                refresh(activity);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            // Starts D-pad focus on the first control, the Height slider.
            controls.get(0).requestFocus();
        }
    }
}
