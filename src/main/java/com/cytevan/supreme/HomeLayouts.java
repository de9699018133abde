/*
 * Builds a replacement home screen on top of the activity's existing layout. The original root
 * view is hidden, and a FrameLayout tagged "supreme_custom_home" is laid out in proportions of the
 * screen size, with nine menu tiles, a VPN button and two status labels. The tiles carry no logic
 * of their own: clicks are forwarded by resource name to views in the hidden layout through
 * performClick, and the labels copy text from hidden TextViews once per second. The root keeps a
 * signature in its content description, and apply returns early while that signature still
 * matches. D-pad focus links are wired per theme before AppConfig.home receives the tiles, and a
 * loading card, when present, is lifted above the new root and takes focus.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HomeLayouts {
    /**
     * Resolves a view by its resource entry name at runtime, so the hidden original layout can be
     * reached without compile-time ids; callers null-check the result because a name may not exist
     * in the layout.
     */
    static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /**
     * Delegates to PluginUi.dp; every value passed here in this file is in the same units as width
     * and height in apply, which are pixels divided by density.
     */
    static int toPixels(Activity activity, float value) {
        return PluginUi.dp(activity, value);
    }

    /**
     * Absolute placement inside a FrameLayout: the margins set the top-left corner and all four
     * arguments go through the same conversion, so they must share one unit.
     */
    static FrameLayout.LayoutParams rect(Activity activity, float left, float top, float width, float height) {
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                toPixels(activity, width),
                toPixels(activity, height));
        parameters.leftMargin = toPixels(activity, left);
        parameters.topMargin = toPixels(activity, top);
        return parameters;
    }

    /**
     * Returns the current text of the named view, or fallback when the view is missing or is not a
     * TextView; apply's timer polls this every second.
     */
    static String value(Activity activity, String id, String fallback) {
        View view = find(activity, id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : fallback;
    }

    /**
     * Clicks the same-named view in the hidden layout so its original listener does the work; a
     * missing view is skipped without error.
     */
    static void action(Activity activity, String id) {
        View view = find(activity, id);
        if (view != null) {
            view.performClick();
        }
        // A reload can make the loading card visible; it is made focusable in touch mode and
        // focused so the d-pad lands on it instead of staying on a tile.
        if (id.equals("ly_reload")) {
            View progress = find(activity, "load_progress_card");
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                progress.setFocusableInTouchMode(true);
                progress.requestFocus();
            }
        }
    }

    /**
     * Two-colour left-to-right gradient with a 22 px radius; focused plates get a 5 px orange
     * stroke, unfocused ones a 2 px stroke in the caller's colour. These sizes are raw pixels and
     * do not go through toPixels.
     */
    static GradientDrawable plate(boolean focused, int border) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {focused ? 0xe85d2c09 : 0xe6091828, focused ? 0xc8441c06 : 0xb2131421});
        drawable.setCornerRadius(22f);
        drawable.setStroke(focused ? 5 : 2, focused ? 0xffffb343 : border);
        return drawable;
    }

    /**
     * Horizontal icon-plus-label tile. The four main ids count as feature tiles, with wider
     * padding, a larger icon from ThemeKit.mainIcon and larger text; other tiles copy the icon of
     * a hidden image view or fall back to a text glyph.
     */
    static View tile(Activity activity, String label, String id, String glyph, int border) {
        boolean feature = id.equals("ly_live") || id.equals("ly_movie")
                || id.equals("ly_series") || id.equals("ly_world");
        LinearLayout tile = new LinearLayout(activity);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(toPixels(activity, feature ? 18 : 10), 0,
                toPixels(activity, feature ? 18 : 10), 0);
        tile.setFocusable(true);
        tile.setFocusableInTouchMode(true);
        tile.setClickable(true);
        // Pointer hover moves focus to the tile, so mouse users get the same highlight as d-pad
        // users; returning false leaves the event to other handlers.
        tile.setOnHoverListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                view.requestFocus();
            }
            return false;
        });
        tile.setId(View.generateViewId());
        tile.setContentDescription(label);
        tile.setBackground(plate(false, border));
        // The plate is swapped only while the background is not a NeonBars; apply gives every tile
        // a NeonBars background after creating it, so on the home screen only the elevation change
        // takes effect.
        tile.setOnFocusChangeListener((view, focused) -> {
            if (!(view.getBackground() instanceof NeonBars)) {
                view.setBackground(plate(focused, border));
            }
            view.setElevation(toPixels(activity, focused ? 12 : 2));
        });
        tile.setOnClickListener(view -> {
            // The ly_world tile starts a separate activity instead of clicking a hidden view.
            if (id.equals("ly_world")) {
                activity.startActivity(new Intent(activity, StremioActivity.class));
            } else {
                action(activity, id);
            }
        });
        // The image name comes from the id without its three-character prefix, e.g. "ly_reload"
        // gives "image_reload".
        View source = find(activity, "image_" + id.substring(3));
        if (feature) {
            ImageView image = new ImageView(activity);
            image.setImageDrawable(ThemeKit.mainIcon(activity, id));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tile.addView(image, new LinearLayout.LayoutParams(
                    toPixels(activity, feature ? 64 : 40), toPixels(activity, feature ? 64 : 42)));
        } else if (source instanceof ImageView && ((ImageView) source).getDrawable() != null) {
            ImageView image = new ImageView(activity);
            Drawable icon = ((ImageView) source).getDrawable();
            // A mutated drawable built from the constant state gives the tile its own instance, so
            // the hidden view's icon is not shared; a drawable without a constant state is used as
            // is.
            image.setImageDrawable(icon.getConstantState() != null
                    ? icon.getConstantState().newDrawable().mutate() : icon);
            if (id.equals("ly_movie") || id.equals("ly_series")) {
                image.setImageDrawable(new MenuIcon(id.equals("ly_movie")));
            } else {
                // SRC_IN keeps the icon's shape and replaces its colours: cyan for reload, white
                // for the others.
                image.setColorFilter(id.equals("ly_reload") ? 0xff00e5ed : Color.WHITE,
                        PorterDuff.Mode.SRC_IN);
            }
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(toPixels(activity, 5), toPixels(activity, 8),
                    toPixels(activity, 5), toPixels(activity, 8));
            tile.addView(image, new LinearLayout.LayoutParams(
                    toPixels(activity, feature ? 64 : 40), toPixels(activity, feature ? 64 : 42)));
        } else {
            // Without a usable source image the glyph character is shown as text, at size 34 for
            // feature tiles and 25 otherwise.
            TextView icon = PluginUi.label(activity, glyph, feature ? 34 : 25);
            icon.setGravity(Gravity.CENTER);
            tile.addView(icon, new LinearLayout.LayoutParams(toPixels(activity, feature ? 58 : 38),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView text = PluginUi.label(activity, label, feature ? 22 : 17);
        text.setSingleLine(true);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the label take whatever width the icon leaves.
        tile.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return tile;
    }

    /**
     * Vertical variant used for the four main tiles when the theme is below 3: a 100-unit icon
     * above a centred label, with a NeonBars background from the start. It has no focus listener,
     * so focus causes no plate swap and no elevation change.
     */
    static View cinemaTile(Activity activity, String label, String id) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setId(View.generateViewId());
        tile.setContentDescription(label);
        tile.setFocusable(true);
        tile.setFocusableInTouchMode(true);
        tile.setClickable(true);
        tile.setOnHoverListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                view.requestFocus();
            }
            return false;
        });
        tile.setOnClickListener(view -> {
            if (id.equals("ly_world")) {
                activity.startActivity(new Intent(activity, StremioActivity.class));
            } else {
                action(activity, id);
            }
        });
        tile.setBackground(new NeonBars(tile));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(ThemeKit.mainIcon(activity, id));
        tile.addView(image, new LinearLayout.LayoutParams(
                toPixels(activity, 100), toPixels(activity, 100)));
        TextView text = PluginUi.label(activity, label, 23);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        tile.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(activity, 46)));
        return tile;
    }

    public static void apply(Activity activity, int theme) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // An empty content view has no original layout to hide or forward actions to, so nothing
        // is built.
        if (content.getChildCount() == 0) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // The home screen is only rebuilt when theme, config revision or language changes.
        String signature = "theme-" + theme + "-config-"
                + AppConfig.revision(activity) + "-"
                + preferences.getString("language_code", "en");
        View original = content.getChildAt(0);
        View existingRoot = content.findViewWithTag("supreme_custom_home");
        original.setVisibility(View.GONE);
        // The original is hidden on every call, even when the existing root is kept. A root whose
        // stored signature matches, e.g. "theme-2-config-7-en", is reused unchanged.
        if (existingRoot != null && signature.equals(existingRoot.getContentDescription())) {
            return;
        }
        // The stale root is removed before a new one is built; detaching it also ends its refresh
        // loop, which checks isAttachedToWindow.
        if (existingRoot != null) {
            content.removeView(existingRoot);
        }
        // Width and height are in density-independent units: 1920x1080 at density 2.0 gives 960 by
        // 540. Every position below is a fraction of these two values.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        float width = metrics.widthPixels / density;
        float height = metrics.heightPixels / density;

        FrameLayout root = new FrameLayout(activity);
        root.setTag("supreme_custom_home");
        root.setContentDescription(signature);
        ImageView background = new ImageView(activity);
        background.setImageDrawable(ThemeKit.background(activity));
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(activity.getResources().getIdentifier("home_logo", "drawable", activity.getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(logo, rect(activity, 22, 12, 112, 82));

        Button vpn = PluginUi.button(activity, "VPN", () -> action(activity, "prompt"));
        vpn.setId(View.generateViewId());
        root.addView(vpn, rect(activity, 148, 30, 78, 40));

        TextView expiry = PluginUi.label(activity, value(activity, "txt_time", ""), 12);
        expiry.setTextColor(0xff5eeaff);
        expiry.setGravity(Gravity.CENTER);
        expiry.setBackground(plate(false, 0xff00bbd0));
        // The label is anchored to the right edge: at width 960 it spans 493 to 650, leaving 10
        // units before the weather label at 660, which ends 22 from the edge.
        root.addView(expiry, rect(activity, width - 467, 30, 157, 40));

        TextView weather = PluginUi.label(activity, value(activity, "save_password", ""), 12);
        weather.setBackground(plate(false, 0xff596779));
        weather.setGravity(Gravity.CENTER);
        weather.setSingleLine(true);
        root.addView(weather, rect(activity, width - 300, 30, 278, 40));

        // labels, ids and glyphs are parallel arrays over indexes 0 to 8: 0–3 are the main tiles,
        // 4–7 the utility tiles and 8 exit.
        String[] labels = {"Live", "Movies", "Series", ThemeKit.movieBox(activity),
                "Settings", "Playlist", "Reload", "Sports", "EXIT"};
        String[] ids = {"ly_live", "ly_movie", "ly_series", "ly_world",
                "ly_setting", "ly_change_playlist", "ly_reload", "ly_sports", "ly_exit"};
        // The settings and playlist views exist under one of two names; the name that resolves is
        // used, otherwise the second name is used, which may resolve to nothing.
        ids[4] = find(activity, "ly_setting") != null ? "ly_setting" : "ly_settings";
        ids[5] = find(activity, "ly_change_playlist") != null ? "ly_change_playlist" : "ly_change";
        String[] glyphs = {"▣", "◉", "▰", "◎", "⚙", "☷", "⟳", "⚽", "⏻"};
        View[] tiles = new View[9];
        for (int index = 0; index < 9; index++) {
            // Cinema tiles are used only for the main tiles of themes below 3; the exit tile gets
            // a red border and every other tile gets cyan.
            tiles[index] = (theme < 3 && index < 4)
                    ? cinemaTile(activity, labels[index], ids[index])
                    : tile(activity, labels[index], ids[index], glyphs[index],
                    index == 8 ? 0xffff3e53 : 0xff55dfff);
            float left;
            float top;
            float tileWidth;
            float tileHeight;
            // Below theme 3 the main tiles form a row at 27% height, each 18% wide, starting every
            // 23.8%: at width 960, tile 3 spans 738.2 to 911. The utility row sits at 79% in steps
            // of 18.5%, so tile 8 ends at 96.5% width.
            if (theme < 3) {
                if (index < 4) {
                    left = width * (0.055f + index * 0.238f);
                    top = height * 0.270f;
                    tileWidth = width * 0.180f;
                    tileHeight = height * 0.350f;
                } else {
                    left = width * (0.045f + (index - 4) * 0.185f);
                    top = height * 0.790f;
                    tileWidth = width * 0.180f;
                    tileHeight = height * 0.110f;
                }
            } else if (index < 4) {
                // Themes 3 and 5 stack the main tiles in a narrow left column 14% apart; the other
                // themes from 3 up use a wider column 16.3% apart.
                if (theme == 3 || theme == 5) {
                    left = width * 0.033f;
                    top = height * (0.210f + index * 0.140f);
                    tileWidth = width * 0.285f;
                    tileHeight = height * 0.130f;
                } else {
                    left = width * 0.052f;
                    top = height * (0.225f + index * 0.163f);
                    tileWidth = width * 0.425f;
                    tileHeight = height * 0.150f;
                }
            } else if (theme == 3 || theme == 5) {
                left = width * (0.045f + (index - 4) * 0.185f);
                top = height * 0.790f;
                tileWidth = width * 0.180f;
                tileHeight = height * 0.115f;
            } else {
                // The remaining themes put the five utility tiles in a right column at 78% width;
                // tile 8 starts at 71.5% height and ends at 81.9%.
                left = width * 0.780f;
                top = height * (0.255f + (index - 4) * 0.115f);
                tileWidth = width * 0.180f;
                tileHeight = height * 0.104f;
            }
            FrameLayout.LayoutParams parameters = rect(activity, left, top, tileWidth, tileHeight);
            // Every tile's background is replaced here, including the plate set by tile.
            tiles[index].setBackground(new NeonBars(tiles[index]));
            root.addView(tiles[index], parameters);
        }

        // Explicit focus ids make the d-pad follow this grid instead of Android's geometric
        // search; pointing a direction at the view's own id keeps focus in place.
        for (int index = 0; index < 9; index++) {
            View current = tiles[index];
            if (theme < 3) {
                if (index < 4) {
                    // The clamps stop left at tile 0 and right at tile 3; down goes from main tile
                    // i to utility tile 4+i, so tile 8 can only be reached sideways.
                    current.setNextFocusLeftId(tiles[Math.max(0, index - 1)].getId());
                    current.setNextFocusRightId(tiles[Math.min(3, index + 1)].getId());
                    current.setNextFocusDownId(tiles[4 + Math.min(4, index)].getId());
                    current.setNextFocusUpId(vpn.getId());
                } else {
                    // Up from tile 8 clamps to main tile 3, and down targets the tile itself, so
                    // focus cannot leave the bottom row downward.
                    current.setNextFocusUpId(tiles[Math.min(3, index - 4)].getId());
                    current.setNextFocusDownId(current.getId());
                    current.setNextFocusLeftId(tiles[Math.max(4, index - 1)].getId());
                    current.setNextFocusRightId(tiles[Math.min(8, index + 1)].getId());
                }
                continue;
            }
            if (index < 4) {
                // In column layouts, up walks the column and ends at VPN; the last main tile
                // continues down into the bottom row only for themes 3 and 5.
                current.setNextFocusUpId(index == 0 ? vpn.getId() : tiles[index - 1].getId());
                int downId;
                if (index == 3) {
                    downId = theme == 3 || theme == 5 ? tiles[4].getId() : current.getId();
                } else {
                    downId = tiles[index + 1].getId();
                }
                current.setNextFocusDownId(downId);
                current.setNextFocusLeftId(current.getId());
                current.setNextFocusRightId(tiles[4 + Math.min(4, index)].getId());
            } else if (theme == 3 || theme == 5) {
                current.setNextFocusUpId(tiles[Math.min(3, index - 4)].getId());
                current.setNextFocusDownId(current.getId());
                current.setNextFocusLeftId(tiles[Math.max(4, index - 1)].getId());
                current.setNextFocusRightId(tiles[Math.min(8, index + 1)].getId());
            } else {
                // Right column: up ends at VPN from tile 4, down stops at exit, and left maps tile
                // 4 to main tile 0, tile 5 to 1, and tiles 6–8 to 3.
                current.setNextFocusUpId(index == 4 ? vpn.getId() : tiles[index - 1].getId());
                current.setNextFocusDownId(tiles[Math.min(8, index + 1)].getId());
                current.setNextFocusLeftId(tiles[index >= 6 ? 3 : Math.min(2, index - 4)].getId());
                current.setNextFocusRightId(current.getId());
            }
        }
        AppConfig.home(activity, tiles, vpn, root, theme);
        // VPN's down target is chosen only after AppConfig.home has run, from
        // AppConfig.firstVisible over the tiles; if that returns null the link stays unset.
        View firstTile = AppConfig.firstVisible(tiles);
        if (firstTile != null) {
            vpn.setNextFocusDownId(firstTile.getId());
        }

        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View progress = find(activity, "load_progress_card");
        if (progress != null) {
            // Elevation 48 lifts the card above the tiles, which reach 12 when focused.
            progress.setElevation(toPixels(activity, 48));
            // Swallow navigation keys so focus stays on the loading card.
            progress.setOnKeyListener((view, keyCode, event) ->
                    (keyCode >= KeyEvent.KEYCODE_DPAD_UP
                            && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
                            || keyCode == KeyEvent.KEYCODE_ENTER);
        }
        // The card is moved into content after root so it draws above it; it must first leave its
        // current parent, because Android rejects adding a view that already has one.
        if (progress != null && progress.getParent() != content) {
            if (progress.getParent() instanceof ViewGroup) {
                ((ViewGroup) progress.getParent()).removeView(progress);
            }
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs after the pending layout pass; the card is looked up again and gets focus while
        // visible, otherwise the first visible tile does.
        root.post(() -> {
            View currentProgress = find(activity, "load_progress_card");
            View target = currentProgress != null
                    && currentProgress.getVisibility() == View.VISIBLE
                    ? currentProgress : AppConfig.firstVisible(tiles);
            if (target != null) {
                target.requestFocus();
            }
        });
        // A self-reposting refresh every 1000 ms that stops once root is detached, for example
        // after a rebuild removes it, or once the activity is finishing or destroyed.
        root.post(new Runnable() {
            @Override
            public void run() {
                if (!root.isAttachedToWindow() || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                String text = value(activity, "txt_time", "");
                // Empty expiry text shows a placeholder. The weather fallback appears only when
                // the view is missing or is not a TextView, so an empty weather text stays empty.
                expiry.setText(text.isEmpty() ? "Checking expiry…" : text);
                weather.setText(value(activity, "save_password", "Weather unavailable"));
                root.postDelayed(this, 1000);
            }
        });
    }

}
