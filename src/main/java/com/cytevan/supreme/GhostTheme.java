/*
 * Applies one of nine visual themes to a home-screen Activity and offers a dialog for choosing
 * one. The chosen theme id is kept in SharedPreferences, and save, read and apply all go through
 * that one stored value. apply loads the theme's background image from assets and resets the card
 * images, card containers, bar tiles and ConstraintLayout guidelines. Every view is looked up by
 * resource name, so a view missing from the current layout is simply skipped. RibbonFocus keeps a
 * static record of the card whose ribbon is spinning, so that starting one ribbon stops another.
 */
package com.cytevan.supreme;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;

/**
 * Theme engine: nine themes whose background and thumbnail images are loaded
 * from assets/themes/{id}/.
 */
public class GhostTheme {

    /**
     * Preference key for the theme id, kept in the file opened by prefs.
     */
    private static final String THEME_KEY = "ghost_visual_theme";

    /** Theme ids; index-aligned with {@link #LABELS}. */
    private static final String[] IDS = {
            "neon", "current", "night", "design1", "design2", "design3", "design4",
            "design7", "design8"
    };

    /**
     * showPicker reads LABELS[i] for each index of IDS, so both arrays must keep the same length
     * and order; a shorter LABELS would throw ArrayIndexOutOfBoundsException while building the
     * picker.
     */
    private static final String[] LABELS = {
            "Ghost Neon", "Current", "Night",
            "Design 1", "Design 2", "Design 3", "Design 4", "Design 7", "Design 8"
    };

    /**
     * save and read both open this same private file, so a value written by one is seen by the
     * other.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("supreme_dns_force", Context.MODE_PRIVATE);
    }

    /** Persist selected theme id. */
    public static void save(Context context, String themeId) {
        // A null context or id is ignored without error. SharedPreferences.apply updates the
        // in-memory copy at once, so a read right after this call already sees the new id.
        if (context == null || themeId == null) return;
        prefs(context).edit().putString(THEME_KEY, themeId).apply();
    }

    /** Current theme id; defaults to {@code "neon"}. */
    public static String read(Context context) {
        if (context == null) return "neon";
        String v = prefs(context).getString(THEME_KEY, "neon");
        // An id no longer in IDS falls back to neon, so callers only ever get a listed id. For
        // example, a stored "design5" is returned as "neon".
        if (v == null || v.isEmpty() || !known(v)) return "neon";
        return v;
    }

    private static boolean known(String v) {
        if (v == null) return false;
        for (String id : IDS) if (v.equals(id)) return true;
        return false;
    }

    /**
     * Applies the saved theme: background, card images, card and bar styling,
     * and home guidelines.
     */
    public static void apply(Activity activity) {
        if (activity == null) return;
        // Steps run in order inside one catch, so a failure part way keeps the earlier changes and
        // skips the later ones. For example, if styleCards throws, the bar and guidelines are not
        // styled.
        try {
            String theme = read(activity);
            // When the theme has no bg.webp or it fails to decode, loadAsset returns null and
            // setImg leaves the current background in place.
            setImg(activity, "image_bg",
                    loadAsset(activity, assetPath(theme, "bg.webp")));
            // The three card images use fixed drawables, the same for every theme.
            setImgRes(activity, "image_live", "icon_live");
            setImgRes(activity, "image_movie", "movie_icon");
            setImgRes(activity, "image_series", "icon_series");
            styleCards(activity, theme);
            styleBar(activity, theme);
            stylePack(activity, theme);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a horizontal picker of all themes; each card has a thumbnail
     * preview and a label.
     *
     * @param activity host Activity
     */
    public static void showPicker(final Activity activity) {
        if (activity == null) return;

        // Declared final so the click listeners below can dismiss it.
        final Dialog dialog = new Dialog(activity);
        // No title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 20, 20, 20);
        // Translucent dark background for the root container
        root.setBackgroundColor(Color.parseColor("#E6101420")); 

        // Title
        TextView title = new TextView(activity);
        title.setText("Select Theme");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        root.addView(title);

        // Horizontal Scroll View for TV
        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        LinearLayout cardRow = new LinearLayout(activity);
        cardRow.setOrientation(LinearLayout.HORIZONTAL);
        cardRow.setGravity(Gravity.CENTER_VERTICAL);

        // Read once and used only to highlight the card of the saved theme.
        final String current = read(activity);

        for (int i = 0; i < IDS.length; i++) {
            final String id = IDS[i];
            final String label = LABELS[i];

            // Card Container
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            
            // Config for focus (Crucial for TV)
            card.setPadding(10, 10, 10, 10);
            // Focusable and clickable so a D-pad can move onto the card and select it, which fires
            // the listener below.
            card.setFocusable(true);
            card.setClickable(true);

            // Highlight current selection with raw color
            if (current.equals(id)) {
                card.setBackgroundColor(Color.parseColor("#403DDCFF"));
            }

            // Image Preview
            int w = 320;
            int h = 180;
            ImageView spare = new ImageView(activity);
            spare.setMinimumWidth(w);
            spare.setMinimumHeight(h);
            ImageView iv = new ImageView(activity);
            iv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // Use the theme thumbnail
            Bitmap b = loadAsset(activity, assetPath(id, "thumb.webp"));
            if (b != null) {
                iv.setImageBitmap(b);
            }
            card.addView(iv);

            // Label Text
            TextView tv = new TextView(activity);
            tv.setText(label);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(14);
            card.addView(tv);

            // Click Action
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order matters: apply re-reads the saved id, so calling it before save
                    // would restyle the screen with the old theme.
                    save(activity, id);
                    apply(activity);
                    // The toast shows the raw id, such as "design3", not the label.
                    Toast.makeText(activity, "Theme: " + id, Toast.LENGTH_SHORT).show();
                    if (dialog != null) dialog.dismiss();
                }
            });

            cardRow.addView(card);
        }

        hsv.addView(cardRow);
        
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.setMargins(0, 16, 0, 16);
        // The margins are 16 pixels above and below the row of cards.
        root.addView(hsv, scrollParams);

        dialog.setContentView(root);
        
        // Stretch the dialog to full width
        Window window = dialog.getWindow();
        if (window != null) {
            // This runs after setContentView so the window spans the full width and takes only the
            // height its content needs.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        DialogStyle.show(dialog);
    }

    /**
     * Positions the home guidelines: a tighter grid for night, full width otherwise.
     */
    private static void stylePack(Activity activity, String id) {
        // Percents are fractions of the parent layout. For night, the columns run 0.155 to 0.39 to
        // 0.605 to 0.84, giving widths of 0.235, 0.215 and 0.235 inside a narrower frame.
        if (activity == null) return;
        if ("night".equals(id)) {
            setGuide(activity, "g_left", 0.155f);
            setGuide(activity, "g_c1", 0.39f);
            setGuide(activity, "g_c2", 0.605f);
            setGuide(activity, "g_right", 0.84f);
            setGuide(activity, "g_top", 0.35f);
            setGuide(activity, "g_split", 0.61f);
            setGuide(activity, "g_bottom", 0.94f);
            return;
        }
        // Every theme other than night uses equal thirds of the full width: 0 to 0.333, 0.333 to
        // 0.667, and 0.667 to 1.
        setGuide(activity, "g_left", 0.0f);
        setGuide(activity, "g_c1", 0.333f);
        setGuide(activity, "g_c2", 0.6666667f);
        setGuide(activity, "g_right", 1.0f);
        setGuide(activity, "g_top", 0.27f);
        setGuide(activity, "g_split", 0.63f);
        setGuide(activity, "g_bottom", 0.91f);
    }

    // Path of a theme asset file.
    private static String assetPath(String id, String leaf) {
        // For example, assetPath("night", "bg.webp") gives "themes/night/bg.webp".
        return "themes/" + id + "/" + leaf;
    }

    // Read-through asset load with no caching and no throw.
    private static Bitmap loadAsset(Context c, String path) {
        if (c == null || path == null) return null;
        try {
            // A missing asset throws and yields null. BitmapFactory returns null for data it
            // cannot decode, so callers must handle null either way.
            java.io.InputStream in = c.getAssets().open(path);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    // Set a bitmap on a named ImageView, if present.
    private static void setImg(Activity a, String viewId, Bitmap bmp) {
        // A null bitmap leaves the view untouched instead of blanking it.
        if (bmp == null) return;
        int resId = findId(a, viewId);
        if (resId == 0) return;
        View v = a.findViewById(resId);
        if (v instanceof ImageView) ((ImageView) v).setImageBitmap(bmp);
    }

    /**
     * getIdentifier returns 0 when no id has this name. Every caller checks for 0 to skip views
     * that this layout lacks.
     */
    private static int findId(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /** Sets a drawable, looked up by name, on a named ImageView. */
    private static void setImgRes(Activity a, String viewId, String drawableName) {
        int resId = findId(a, viewId);
        if (resId == 0) return;
        View v = a.findViewById(resId);
        if (!(v instanceof ImageView)) return;
        ImageView iv = (ImageView) v;
        // If the drawable name is unknown, the image and its scale type are left as they were.
        int dr = a.getResources().getIdentifier(drawableName, "drawable", a.getPackageName());
        if (dr != 0) {
            iv.setImageResource(dr);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Bar tiles: glass tiles by default; night uses its own item and exit drawables.
     */
    private static void styleBar(Activity a, String themeId) {
        if (a == null) return;
        boolean night = "night".equals(themeId);
        styleBarOne(a, "ly_setting", "glass_tile_settings", night);
        styleBarOne(a, "ly_change", "glass_tile_playlist", night);
        styleBarOne(a, "ly_reload", "glass_tile_reload", night);
        styleBarOne(a, "ly_sports", "glass_tile_sports", night);
        styleBarOne(a, "ly_exit", "glass_tile_exit", night);
    }

    /**
     * Under night, every tile becomes night_bar_item except the exit row, which becomes
     * night_bar_exit. For example, ly_reload gets night_bar_item instead of glass_tile_reload.
     */
    private static void styleBarOne(Activity a, String rowId, String tileDrawable, boolean night) {
        int id = findId(a, rowId);
        if (id == 0) {
            return;
        }
        View row = a.findViewById(id);
        if (row == null) {
            return;
        }
        String drawableName = tileDrawable;
        if (night) {
            drawableName = "night_bar_item";
            if ("glass_tile_exit".equals(tileDrawable)) {
                drawableName = "night_bar_exit";
            }
        }
        int dr = a.getResources().getIdentifier(drawableName, "drawable", a.getPackageName());
        // With no drawable for the name, the background is cleared, so a previous theme's tile is
        // never left behind.
        if (dr != 0) {
            row.setBackground(a.getDrawable(dr));
        } else {
            row.setBackground(null);
        }
    }

    /**
     * Resets the card images and containers, then wires the ribbon focus animation.
     */
    private static void styleCards(Activity a, String id) {
        // The order is: reset the card images, then the containers, then attach the focus
        // listeners. The last step also starts the live card's spin.
        if (a == null) return;
        boolean night = "night".equals(id);
        styleOne(a, "image_live", "neon_outline_live", night);
        styleOne(a, "image_movie", "neon_outline_movie", night);
        styleOne(a, "image_series", "neon_outline_series", night);
        clearCardChrome(a, "ly_live");
        clearCardChrome(a, "ly_movie");
        clearCardChrome(a, "ly_series");
        styleRibbons(a);
    }

    /**
     * Removes the default focus chrome from a card container and sets its card background.
     */
    private static void clearCardChrome(Activity a, String lyId) {
        int id = findId(a, lyId);
        if (id == 0) {
            return;
        }
        View v = a.findViewById(id);
        if (v == null) {
            return;
        }
        v.setForeground(null);
        v.setDefaultFocusHighlightEnabled(false);
        v.setClipToOutline(false);
        // The container must be a ViewGroup; otherwise this cast throws, and apply's catch skips
        // the remaining bar and guideline styling.
        ViewGroup vg = (ViewGroup) v;
        // With clipping off, children are drawn even where they extend past the container's bounds
        // or padding.
        vg.setClipChildren(false);
        vg.setClipToPadding(false);
        // ly_live maps to home_card_live and ly_movie to home_card_movie; any other id falls
        // through to home_card_series.
        String slotName = "ly_live".equals(lyId) ? "home_card_live"
                : "ly_movie".equals(lyId)
                ? "home_card_movie" : "home_card_series";
        int slot = a.getResources().getIdentifier(slotName, "drawable", a.getPackageName());
        if (slot != 0) {
            v.setBackgroundResource(slot);
        }
    }

    /** Hides all ribbons and removes the cards' focus listeners. */
    private static void clearRibbons(Activity a) {
        if (a == null) return;
        hideRibbon(a, "ly_live");
        hideRibbon(a, "ly_movie");
        hideRibbon(a, "ly_series");
    }

    /**
     * The listener is removed before the ribbons are hidden, so a later focus change cannot show
     * them again.
     */
    private static void hideRibbon(Activity a, String lyId) {
        int resId = findId(a, lyId);
        if (resId == 0) return;
        View v = a.findViewById(resId);
        if (v == null) return;
        v.setOnFocusChangeListener(null);
        hideOneRibbon(a, lyId, "_ribbon_a", View.INVISIBLE);
        hideOneRibbon(a, lyId, "_ribbon_b", View.INVISIBLE);
        hideOneRibbon(a, lyId, "_ribbon_c", View.INVISIBLE);
    }

    private static void hideOneRibbon(Activity a, String lyId, String suffix, int vis) {
        // The container id selects the image prefix, and the suffix completes the name. For
        // example, ly_movie with _ribbon_b gives image_movie_ribbon_b.
        String base = "ly_live".equals(lyId) ? "image_live"
                : "ly_movie".equals(lyId) ? "image_movie" : "image_series";
        int id = findId(a, base + suffix);
        if (id != 0) {
            View r = a.findViewById(id);
            if (r != null) {
                r.setVisibility(vis);
            }
        }
    }

    /**
     * Resets a card image's scaling, background and focus highlight, and those of its parent.
     */
    private static void styleOne(Activity a, String imageId, String neonLayer, boolean night) {
        int resId = findId(a, imageId);
        if (resId == 0) {
            return;
        }
        View v = a.findViewById(resId);
        if (!(v instanceof ImageView)) {
            return;
        }
        ImageView iv = (ImageView) v;
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(null);
        iv.setForeground(null);
        iv.setDefaultFocusHighlightEnabled(false);
        // The parent card also loses its foreground and default focus highlight, since the focus
        // highlight can also be drawn on the container that holds the image.
        android.view.ViewParent vpar = iv.getParent();
        if (vpar instanceof View) {
            View card = (View) vpar;
            card.setDefaultFocusHighlightEnabled(false);
            card.setForeground(null);
        }
    }

    /**
     * Only Guideline views are changed. The percent is a fraction of the parent, from 0 to 1.
     */
    private static void setGuide(Activity a, String idName, float percent) {
        int resId = findId(a, idName);
        if (resId == 0) return;
        View v = a.findViewById(resId);
        if (v instanceof Guideline) ((Guideline) v).setGuidelinePercent(percent);
    }

    /**
     * Wires the ribbon focus animation on each {@code ly_*} card
     * ({@code image_*_ribbon_a/b/c}).
     */
    private static void styleRibbons(Activity a) {
        if (a == null) return;
        wireRibbon(a, "ly_live");
        wireRibbon(a, "ly_movie");
        wireRibbon(a, "ly_series");
    }

    private static void wireRibbon(Activity a, String lyId) {
        int lyResId = findId(a, lyId);
        if (lyResId == 0) return;
        View ly = a.findViewById(lyResId);
        if (ly == null) return;

        final String ra;
        final String rb;
        final String rc;
        if ("ly_live".equals(lyId)) {
            ra = "image_live_ribbon_a";
            rb = "image_live_ribbon_b";
            rc = "image_live_ribbon_c";
        } else if ("ly_movie".equals(lyId)) {
            ra = "image_movie_ribbon_a";
            rb = "image_movie_ribbon_b";
            rc = "image_movie_ribbon_c";
        } else {
            ra = "image_series_ribbon_a";
            rb = "image_series_ribbon_b";
            rc = "image_series_ribbon_c";
        }
        int ai = findId(a, ra);
        int bi = findId(a, rb);
        int ci = findId(a, rc);
        // A missing ribbon view becomes null, and RibbonFocus checks for null before touching
        // ribbonA.
        View v1 = ai != 0 ? a.findViewById(ai) : null;
        View v2 = bi != 0 ? a.findViewById(bi) : null;
        View v3 = ci != 0 ? a.findViewById(ci) : null;
        RibbonFocus rf = new RibbonFocus(v1, v2, v3);
        // This replaces any listener left on the card by an earlier apply, so each call to apply
        // rewires the cards afresh.
        ly.setOnFocusChangeListener(rf);
        // The live card starts spinning at once and again after 800 ms through RibbonBoot. The
        // other cards are sent a loss of focus, which hides their first ribbon and leaves the live
        // card's spin running.
        if ("ly_live".equals(lyId)) {
            rf.onFocusChange(ly, true);
            ly.postDelayed(new RibbonBoot(ly, rf), 800);
        } else {
            rf.onFocusChange(ly, false);
        }
    }

    /**
     * Re-applies the live card's focus animation after a short delay.
     */
    public static class RibbonBoot implements Runnable {
        /**
         * The card and its listener are held so the delayed run can restart the spin on the same
         * card.
         */
        private final View card;
        private final RibbonFocus focus;

        public RibbonBoot(View card, RibbonFocus focus) {
            this.card = card;
            this.focus = focus;
        }

        /**
         * The spin is restarted whether or not the card holds focus when this runs. startAll
         * cancels the old animator and begins again from rotation 0.
         */
        @Override
        public void run() {
            if (card == null || focus == null) {
                return;
            }
            if (!card.hasFocus()) {
            }
            focus.onFocusChange(card, true);
        }
    }

    /**
     * Spins a card's first ribbon while the card has focus. Only one instance
     * animates at a time.
     */
    public static class RibbonFocus implements View.OnFocusChangeListener {

        /** The instance currently animating. */
        private static RibbonFocus active;

        private final View ribbonA;
        private final View ribbonB;
        private final View ribbonC;
        private ObjectAnimator animA;

        /** Stops the spinning ribbon if it is on this screen, so the static field lets go of it. */
        public static void stop(android.app.Activity screen) {
            // Only a ribbon whose context is this Activity is stopped, so a spin on another screen
            // keeps running.
            if (active != null && active.ribbonA != null && active.ribbonA.getContext() == screen) active.stopAll();
        }

        public RibbonFocus(View a, View b, View c) {
            this.ribbonA = a;
            this.ribbonB = b;
            this.ribbonC = c;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus starts the spin, and losing focus stops it and hides the ribbon.
            if (hasFocus) {
                startAll();
            } else {
                stopAll();
            }
        }

        /**
         * First the other active instance is stopped, then this one, to cancel its own running
         * animator. active is set again afterwards because stopAll clears it when it equals this.
         */
        private void startAll() {
            if (active != null && active != this) {
                active.stopAll();
            }
            active = this;
            stopAll();
            active = this;
            if (ribbonA != null) {
                ribbonA.setVisibility(View.VISIBLE);
                ribbonA.bringToFront();
                ribbonA.requestLayout();
                ribbonA.invalidate();
                // Slightly enlarged while spinning
                ribbonA.setScaleX(1.06f);
                ribbonA.setScaleY(1.06f);
                // One full turn takes 11000 ms, repeated forever at a linear rate, which is about
                // 32.7 degrees per second.
                animA = spin(ribbonA, 11000L);
                if (animA != null) {
                    animA.start();
                }
            }
        }

        private void stopAll() {
            if (active == this) {
                active = null;
            }
            // cancel leaves the rotation wherever it stopped. spin resets it to 0 on the next
            // start.
            ValueAnimator anim = animA;
            if (anim != null) {
                anim.cancel();
            }
            if (ribbonA != null) {
                ribbonA.setVisibility(View.INVISIBLE);
                ribbonA.setScaleX(1.0f);
                ribbonA.setScaleY(1.0f);
            }
        }

        private static ObjectAnimator spin(View v, long durationMs) {
            if (v == null) {
                return null;
            }
            // Resetting the rotation first makes each new animator begin from upright rather than
            // jump from a stale angle.
            v.setRotation(0.0f);
            ObjectAnimator o = ObjectAnimator.ofFloat(v, "rotation", 0f, 360f);
            o.setDuration(durationMs);
            o.setRepeatCount(ObjectAnimator.INFINITE);
            o.setInterpolator(new LinearInterpolator());
            return o;
        }
    }

}
