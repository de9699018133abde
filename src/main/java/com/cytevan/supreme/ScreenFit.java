/*
 * Offers six video display modes in a modal card list, saves the choice in shared preferences and
 * applies it to the player found through NativeVodBridge. Applying a mode sets the player view's
 * resize mode and scales its video surface around the center. Each application is recorded per
 * activity, so restore can skip the work when the player object, the mode and the view size are
 * unchanged and the last application found real sizes. apply saves the mode unless perform throws,
 * while restore quietly reapplies the saved mode.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

final class ScreenFit {
    /**
     * The index is the mode number used by scale and perform: 1 fill, 2 zoom, 3 16:9, 4 4:3, 5
     * original size.
     */
    static final String[] NAMES = {"Fit", "Fill screen", "Zoom / crop", "16:9", "4:3", "Original size"};
    /**
     * Weak keys, together with the weakly held player, keep these records from holding on to
     * activities or players.
     */
    static final WeakHashMap<Activity, Applied> applied = new WeakHashMap<>();

    static final class Applied {
        final WeakReference<Object> player;
        final int mode;
        final int width, height;
        /**
         * False when the video or surface size was still unknown, so restore applies the mode
         * again later.
         */
        final boolean ready;
        Applied(Object player, int mode, int width, int height, boolean ready) {
            this.player = new WeakReference<>(player);
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.ready = ready;
        }
    }

    static int selected(Activity activity) {
        int value = activity.getSharedPreferences("supreme_vod_ui", Activity.MODE_PRIVATE).getInt("screen_fit", 0);
        // Stored values outside the range of NAMES fall back to Fit.
        return value >= 0 && value < NAMES.length ? value : 0;
    }

    static void show(Activity activity) {
        int current = selected(activity);
        // Listed in the same order as NAMES.
        String[] subtitles = {"Keep the video's original proportions",
                "Stretch to the screen edges", "Fill the screen and crop extra edges",
                "Force widescreen proportions", "Force classic TV proportions",
                "Show video pixels at original size"};
        java.util.ArrayList<GlassCards.Entry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            int mode = i;
            entries.add(new GlassCards.Entry(NAMES[i], subtitles[i], current == mode,
                    () -> apply(activity, mode)));
        }
        GlassCards.modal(activity, "Screen fit", "Choose how the video fills your display.", entries)
                .show();
    }

    // Returns the x/y scale to apply to the video surface for the given mode.
    static float[] scale(int mode, float width, float height, float pixelRatio,
                         float viewWidth, float viewHeight) {
        float sx = 1, sy = 1;
        if (width <= 0 || height <= 0) return new float[]{sx, sy};
        // Display aspect is width times pixel ratio over height, with a non-positive ratio treated
        // as 1. For example, 1440x1080 at a ratio of 1.333 gives 1.777.
        float display = width * (pixelRatio > 0 ? pixelRatio : 1) / height;
        if (mode == 3 || mode == 4) {
            float target = mode == 3 ? 16f / 9f : 4f / 3f;
            // Only x is scaled: forcing 16:9 on a 4:3 video gives sx = 1.777 / 1.333 = 1.333.
            sx = target / display;
        } else if (mode == 5 && viewWidth > 0 && viewHeight > 0) {
            // fit is the factor the fit resize mode applied to the video, so its inverse brings it
            // back to native pixels. For example, 1280x720 in a 1920x1080 view gives fit 1.5 and a
            // scale of 0.667.
            float fit = Math.min(viewWidth / (width * (pixelRatio > 0 ? pixelRatio : 1)),
                    viewHeight / height);
            if (fit > 0) sy = sx = 1f / fit;
        }
        return new float[]{sx, sy};
    }

    // Saves the mode only if applying it succeeded.
    static void apply(Activity activity, int mode) {
        // Out-of-range modes are neither applied nor saved.
        if (mode < 0 || mode >= NAMES.length) return;
        try {
            // The preference is written whenever perform returns, including its early return when
            // there is no player or view, and only an exception skips saving and shows the toast.
            perform(activity, mode);
            activity.getSharedPreferences("supreme_vod_ui", Activity.MODE_PRIVATE)
                    .edit().putInt("screen_fit", mode).apply();
        } catch (Exception ignored) {
            Toast.makeText(activity, "This display mode is unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    static void restore(Activity activity) {
        try {
            int mode = selected(activity);
            Object player = NativeVodBridge.get(activity, "player");
            if (player == null) return;
            View view = (View) NativeVodBridge.get(activity, "playerView");
            Applied previous = applied.get(activity);
            // Skips only when the same player object has the same mode, the last application was
            // ready and the view size has not changed.
            if (previous != null && previous.player.get() == player && previous.mode == mode
                    && previous.ready && previous.width == view.getWidth()
                    && previous.height == view.getHeight()) return;
            perform(activity, mode);
        } catch (Exception ignored) {}
    }

    static void perform(Activity activity, int mode) throws Exception {
        View view = (View) NativeVodBridge.get(activity, "playerView");
        Object player = NativeVodBridge.get(activity, "player");
        if (player == null || view == null) return;
        Object videoSize = PluginPlaybackActivity.invoke(player,
                "com.google.android.exoplayer2.Player", "getVideoSize", new Class[0]);
        float width = videoSize.getClass().getField("width").getInt(videoSize);
        float height = videoSize.getClass().getField("height").getInt(videoSize);
        float pixelRatio = videoSize.getClass().getField("pixelWidthHeightRatio").getFloat(videoSize);
        // Mode 1 maps to resize mode 3 (fill), mode 2 to 4 (zoom) and every other mode to 0 (fit).
        // The surface scale then adjusts modes 3, 4 and 5 on top of fit.
        int resize = mode == 1 ? 3 : mode == 2 ? 4 : 0;
        SettingsLayouts.invoke(view, "setResizeMode", resize);
        float[] scale = scale(mode, width, height, pixelRatio, view.getWidth(), view.getHeight());
        View surface = (View) SettingsLayouts.invoke(view, "getVideoSurfaceView");
        if (surface != null) {
            // Centered pivots keep the scaled surface centered in its view.
            surface.setPivotX(surface.getWidth() / 2f);
            surface.setPivotY(surface.getHeight() / 2f);
            surface.setScaleX(scale[0]);
            surface.setScaleY(scale[1]);
        }
        boolean ready = width > 0 && height > 0 && surface != null
                && surface.getWidth() > 0 && surface.getHeight() > 0;
        // Replaces the record on every call, including when the sizes were not yet known.
        applied.put(activity, new Applied(player, mode, view.getWidth(), view.getHeight(), ready));
    }
}
