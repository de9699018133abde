/*
 * Builds themed dialog cards for a playlist: a connection-error card, a two-by-two action grid, a
 * live progress card and a final result card. Each public factory constructs a Card, which lays
 * out a header with logo, title, optional stage line and percent label. The factory then appends
 * its own rows to card.root, calls show(), and focuses a button. Logos load through bindLogo on a
 * shared two-thread pool into a shared LruCache, and reach the view on the UI thread only if that
 * view's latest request still matches. Progress cards are refreshed later through scanning, update
 * or updateTotals, which index the arrays that only categoryCards fills, so categoryCards must run
 * first.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Dialog cards for playlist connection errors, actions, progress and results. */
public final class PlaylistDialogs {
    /**
     * Decoded logos keyed by URL. Capacity is 2048 units and sizeOf counts kilobytes, so the cache
     * holds about 2 MiB. A 256x256 ARGB_8888 bitmap is 262144 bytes, which is 256 units, so about
     * eight of those fit.
     */
    static final LruCache<String, Bitmap> logos =
            new LruCache<String, Bitmap>(2048) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Clamped to at least 1 so a bitmap under 1 KB still costs a unit rather than
                    // zero.
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };
    /**
     * Two worker threads cap how many logo downloads run at once across all cards.
     */
    static final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Latest URL asked for each ImageView, so a download that finishes after the view was rebound
     * is discarded. Weak keys let views that are gone drop out of the map.
     */
    static final WeakHashMap<ImageView, String> logoRequests = new WeakHashMap<ImageView, String>();

    /**
     * Stored theme index mod 3. 1 and 2 get their own colors; 0 and any other remainder, such as
     * -1 from a negative stored value, fall to the last color.
     */
    static int accent(Activity activity) {
        int index = activity.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                .getInt("supreme_login_theme", 0) % 3;
        return index == 2 ? 0xffff7085 : index == 1 ? 0xffffc36a : 0xff65dfee;
    }

    static int dp(Activity activity, float value) {
        return PluginUi.dp(activity, value);
    }

    /**
     * Rounded rectangle with a 1dp stroke; radius is given in dp and converted here.
     */
    static GradientDrawable shape(Activity activity, int fill, int stroke, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(activity, radius));
        background.setStroke(dp(activity, 1), stroke);
        return background;
    }

    static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    static ImageView logo(Activity activity, JSONObject account) {
        ImageView view = new ImageView(activity);
        view.setContentDescription("Playlist logo");
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bindLogo(activity, view, account);
        return view;
    }

    /** Binds every playlist thumbnail to the same cached/bounded network loader. */
    static void bindLogo(Activity activity, ImageView view, JSONObject account) {
        // The bundled placeholder is set first, so the view never keeps an earlier account's logo
        // while this one loads or if it fails.
        view.setImageResource(activity.getResources().getIdentifier(
                "home_logo", "drawable", activity.getPackageName()));
        String safeUrl = "";
        if (account != null) {
            String[] keys = {"icon", "logo", "image"};
            for (String key : keys) {
                String candidate = account.optString(key);
                if (candidate.startsWith("https://") || candidate.startsWith("http://")) {
                    safeUrl = candidate;
                    break;
                }
            }
        }
        final String url = safeUrl;
        // Recorded before any early return, so even a binding without a URL supersedes a pending
        // download for this view.
        logoRequests.put(view, url);
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        // A cache hit is applied synchronously on the calling thread, with no network work.
        Bitmap cached = logos.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        images.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Non-200 responses give up quietly and leave the placeholder; the finally block
                // still disconnects.
                if (connection.getResponseCode() != 200) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before writing, so the download is abandoned with no image once
                        // the body would pass 2,097,152 bytes.
                        if (output.size() + read > 2 * 1024 * 1024) return;
                        output.write(buffer, 0, read);
                    }
                }
                byte[] data = output.toByteArray();
                // First pass reads only the image dimensions, with no pixel allocation.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Doubles the sample size until the longer side divided by it is at most 256. For
                // 1000x600: 1000 at 1, 500 at 2, then 250 at 4 stops, giving about 250x150. A
                // failed bounds decode leaves -1 sizes, so the loop does not run.
                while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 256) {
                    decode.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                if (bitmap != null) {
                    // Cached even if the view has moved on, so a later bind for the same URL hits
                    // the cache.
                    logos.put(url, bitmap);
                    activity.runOnUiThread(() -> {
                        // The bitmap is applied only while the activity is alive, the view is on
                        // screen, and its most recent request is still this URL.
                        if (!activity.isFinishing() && view.isAttachedToWindow()
                                && url.equals(logoRequests.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Views and state for one dialog. counts, newCounts and ticks are indexed 0 live, 1 movies, 2
     * series; bar stays null unless the progress factory creates it.
     */
    public static final class Card {
        final Activity a;
        final JSONObject portal;
        public final Dialog dialog;
        final LinearLayout root;
        final TextView stage;
        final TextView percent;
        public final TextView[] counts = new TextView[3];
        public final TextView[] newCounts = new TextView[3];
        final TextView[] ticks = new TextView[3];
        ProgressBar bar;
        /**
         * Must be set before categoryCards, which reads it to size the tiles and show the "new"
         * line.
         */
        boolean showNew;

        Card(Activity activity, JSONObject account, String title, String initialStage) {
            this.a = activity;
            this.portal = account;
            // Full-screen theme with a transparent window background, so only the rounded gradient
            // root is visible over a 50% dim.
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(activity, 20), dp(activity, 16),
                    dp(activity, 20), dp(activity, 18));
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xf20d1722, 0xec080d15});
            background.setCornerRadius(dp(activity, 20));
            background.setStroke(dp(activity, 1), ThemeKit.tint(accent(activity), 150));
            root.setBackground(background);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(logo(activity, account), new LinearLayout.LayoutParams(
                    dp(activity, 64), dp(activity, 64)));
            LinearLayout names = new LinearLayout(activity);
            names.setOrientation(LinearLayout.VERTICAL);
            names.setPadding(dp(activity, 14), 0, dp(activity, 8), 0);
            TextView titleView = text(activity, title, 20, 0xffffffff);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setMaxLines(2);
            names.addView(titleView);
            stage = text(activity, initialStage == null ? "" : initialStage, 11, 0xffbdd3e4);
            stage.setTag("playlist_connection_stage");
            stage.setPadding(0, dp(activity, 5), 0, 0);
            // A null or empty stage hides the line entirely instead of leaving a blank gap under
            // the title.
            stage.setVisibility(initialStage == null || initialStage.isEmpty() ? View.GONE : View.VISIBLE);
            names.addView(stage);
            header.addView(names, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            percent = text(activity, "", 17, accent(activity));
            percent.setGravity(Gravity.CENTER);
            header.addView(percent, new LinearLayout.LayoutParams(
                    dp(activity, 52), ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(header);
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.50f;
            window.setAttributes(attributes);
        }

        /**
         * The generated id lets actions() wire focus between buttons. Requesting focus on
         * touch-down keeps the focused style in step with touch; returning false lets the click
         * still fire.
         */
        Button button(String label, Runnable action) {
            Button button = PluginUi.button(a, label, action);
            button.setId(View.generateViewId());
            button.setBackground(new NeonBars(button));
            button.setPadding(dp(a, 8), 0, dp(a, 8), 0);
            button.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();
                return false;
            });
            return button;
        }

        /**
         * Adds three equal-weight tiles (live, movies, series), each with icon, label, tick slot,
         * total and an optional "new" line, then fills totals from stored data.
         */
        void categoryCards() {
            LinearLayout row = new LinearLayout(a);
            String[] names = ThemeKit.arabic(a)
                    ? new String[]{"مباشر", "أفلام", "مسلسلات"} : new String[]{"LIVE", "MOVIES", "SERIES"};
            String[] iconKeys = {"ly_live", "ly_movie", "ly_series"};
            int[] categoryColors = {0xff65e4ef, 0xffffc46c, 0xffcaa0ff};
            for (int i = 0; i < names.length; i++) {
                LinearLayout item = new LinearLayout(a);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setPadding(dp(a, 8), dp(a, 8),
                        dp(a, 8), dp(a, 8));
                item.setBackground(shape(a, 0x77172130, 0x445b738b, 12));

                LinearLayout caption = new LinearLayout(a);
                caption.setGravity(Gravity.CENTER);
                ImageView icon = new ImageView(a);
                icon.setImageDrawable(ThemeKit.mainIcon(a, iconKeys[i]));
                caption.addView(icon, new LinearLayout.LayoutParams(
                        dp(a, 22), dp(a, 22)));
                TextView captionText = text(a, names[i], 12, categoryColors[i]);
                captionText.setPadding(dp(a, 6), 0, 0, 0);
                caption.addView(captionText);
                ticks[i] = text(a, "", 12, categoryColors[i]);
                ticks[i].setPadding(dp(a, 4), 0, 0, 0);
                caption.addView(ticks[i]);
                item.addView(caption);

                counts[i] = text(a, "—", 26, 0xffffffff);
                counts[i].setTypeface(null, android.graphics.Typeface.BOLD);
                counts[i].setGravity(Gravity.CENTER);
                counts[i].setPadding(0, dp(a, 5), 0, 0);
                counts[i].setTag("playlist_total_" + i);
                item.addView(counts[i]);
                newCounts[i] = text(a, "", 11, categoryColors[i]);
                newCounts[i].setTag("playlist_new_" + i);
                newCounts[i].setGravity(Gravity.CENTER);
                newCounts[i].setVisibility(showNew ? View.VISIBLE : View.GONE);
                item.addView(newCounts[i]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(a, showNew ? 100 : 86), 1);
                if (i > 0) params.leftMargin = dp(a, 10);
                row.addView(item, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(a, 16);
            root.addView(row, rowParams);
            // Negative totals from the store mean unknown and show as a dash.
            int[] totals = AccountStore.totals(a, portal);
            for (int i = 0; i < 3; i++) {
                counts[i].setText(totals[i] < 0 ? "—" :
                        NumberFormat.getIntegerInstance().format(totals[i]));
            }
        }

        /**
         * Shows an indeterminate state: stage text visible, percent as an ellipsis, bar
         * indeterminate when present. The message doubles as the accessibility description.
         */
        public void scanning(String message) {
            stage.setText(message);
            stage.setVisibility(View.VISIBLE);
            percent.setText("…");
            if (bar != null) bar.setIndeterminate(true);
            root.setContentDescription(message);
        }

        /**
         * Active totals come from the store each time; the passed totals are treated as newly
         * added counts.
         */
        public void update(int[] totals, boolean[] done, int completed) {
            updateTotals(AccountStore.totals(a, portal), totals, done, completed);
        }

        /**
         * Stage line is hidden once counts arrive. completed is the number of finished categories,
         * 0 to 3. For completed 2, the bar gets 200/3 = 66 by integer division while the label
         * shows round(66.67) = 67%. Zero gives an indeterminate bar and an ellipsis.
         */
        public void updateTotals(int[] active, int[] added, boolean[] done, int completed) {
            stage.setVisibility(View.GONE);
            for (int i = 0; i < 3; i++) {
                counts[i].setText(active[i] < 0 ? "—" :
                        NumberFormat.getIntegerInstance().format(active[i]));
                if (showNew) {
                    newCounts[i].setText(added[i] < 0 ? "—" : "+" +
                            NumberFormat.getIntegerInstance().format(added[i]) +
                            (ThemeKit.arabic(a) ? " جديد" : " new"));
                }
                ticks[i].setText(done[i] ? "✓" : "");
            }
            if (bar != null) {
                bar.setIndeterminate(completed == 0);
                bar.setProgress(completed * 100 / 3);
            }
            percent.setText(completed == 0 ? "…" :
                    Math.round(completed * 100f / 3f) + "%");
        }

        /**
         * Width is set after showing, capped at the smaller of 510dp and 86% of screen width;
         * height wraps the content.
         */
        void show() {
            DialogStyle.show(dialog);
            Window window = dialog.getWindow();
            window.setLayout(Math.min(dp(a, 510),
                    (int) ((a.getResources().getDisplayMetrics().widthPixels) * 0.86f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A null account gives a null name, so the stage line stays hidden under the title.
     */
    public static Card connectionError(Activity activity, JSONObject account, String message) {
        boolean ar = ThemeKit.arabic(activity);
        String name = account == null ? null : account.optString("name", "Playlist");
        Card card = new Card(activity, account, ar ? "تعذر الاتصال" : "Unable to connect", name);
        card.percent.setVisibility(View.GONE);
        int accent = accent(activity);
        // Gradient start is a dark shade derived from the accent. With 0xff65dfee, red 101/16
        // gives 18, green 223/22 gives 20, blue 238/22 gives 24, so the start is rgb(18,20,24).
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(12 + Color.red(accent) / 16,
                        10 + Color.green(accent) / 22, 14 + Color.blue(accent) / 22),
                        0xef080b11});
        background.setCornerRadius(dp(activity, 18));
        background.setStroke(dp(activity, 1), ThemeKit.tint(accent, 170));
        card.root.setBackground(background);
        card.root.setTag("playlist_connection_error");

        if (message == null) {
            message = ar ? "لم نتمكن من تحميل قائمة التشغيل. تحقق من عنوان الخادم وبيانات الدخول، ثم حاول مجدداً."
                    : "We couldn’t load this playlist. Check the server address and your login details, then try again.";
        }
        TextView detail = text(activity, message, 14, 0xffc7d2de);
        detail.setLineSpacing(dp(activity, 3), 1.0f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(activity, 14);
        detailParams.bottomMargin = dp(activity, 20);
        card.root.addView(detail, detailParams);

        Button back = card.button(ar ? "العودة إلى القوائم" : "Back to playlists", card.dialog::dismiss);
        // State order matters because the first matching set wins: focused uses the stronger fill,
        // and the empty set matches every other state.
        StateListDrawable focus = new StateListDrawable();
        focus.addState(new int[]{android.R.attr.state_focused},
                shape(activity, ThemeKit.tint(accent, 55), accent, 11));
        focus.addState(new int[0], shape(activity, 0x551c2029, ThemeKit.tint(accent, 110), 11));
        back.setBackground(focus);
        back.setTextSize(14);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 42));
        card.root.addView(back, buttonParams);
        card.show();
        // Runs after show() so it replaces that width with a narrower 440dp cap for the error
        // card.
        card.dialog.getWindow().setLayout(Math.min(dp(activity, 440),
                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        back.requestFocus();
        return card;
    }

    /**
     * account is dereferenced directly, so it must not be null here, unlike connectionError.
     */
    public static Card actions(Activity activity, JSONObject account, String subtitle,
                               Runnable connect, Runnable update,
                               Runnable edit, Runnable delete) {
        Card card = new Card(activity, account, account.optString("name", "Playlist"), subtitle);
        card.percent.setVisibility(View.GONE);
        String[] labels = ThemeKit.arabic(activity)
                ? new String[]{"اتصال", "تحديث", "تعديل", "حذف"}
                : new String[]{"Connect", "Update", "Edit", "Delete"};
        Button[] buttons = new Button[4];
        Runnable[] actions = {connect, update, edit, delete};
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                // Each button dismisses the dialog before running its action; index is a fresh
                // per-iteration value, so each lambda keeps its own slot.
                buttons[index] = card.button(labels[index], () -> {
                    card.dialog.dismiss();
                    actions[index].run();
                });
                // Slot 3 is the delete action and gets a red label.
                if (index == 3) buttons[index].setTextColor(0xffff8996);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(activity, 44), 1);
                if (column > 0) params.leftMargin = dp(activity, 10);
                line.addView(buttons[index], params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 10);
            card.root.addView(line, params);
        }
        // Wires D-pad focus across the 2x2 grid. For i = 3: left is buttons[2], right buttons[3],
        // up buttons[1], down buttons[3]. Moves past an edge stay on the edge button.
        for (int i = 0; i < 4; i++) {
            buttons[i].setNextFocusLeftId(buttons[i / 2 * 2].getId());
            buttons[i].setNextFocusRightId(buttons[i / 2 * 2 + 1].getId());
            buttons[i].setNextFocusUpId(buttons[i % 2].getId());
            buttons[i].setNextFocusDownId(buttons[i % 2 + 2].getId());
        }
        card.show();
        buttons[0].requestFocus();
        return card;
    }

    /**
     * The dialog is made non-cancelable, so Back and outside taps do nothing. The caller's cancel
     * runnable is the only exit, and it is not wrapped with a dismiss here.
     */
    public static Card progress(Activity activity, JSONObject account,
                                boolean updating, Runnable cancel) {
        String prefix = ThemeKit.arabic(activity) ? (updating ? "تحديث " : "اتصال ")
                : (updating ? "Updating " : "Connecting to ");
        Card card = new Card(activity, account, prefix + account.optString("name", "Playlist"), null);
        // Set before categoryCards so the tiles include the "new" line only when updating.
        card.showNew = updating;
        card.categoryCards();
        card.bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        card.bar.setMax(100);
        card.bar.setProgressTintList(ColorStateList.valueOf(accent(activity)));
        card.bar.setIndeterminateTintList(ColorStateList.valueOf(accent(activity)));
        card.bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff233547));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 5));
        barParams.topMargin = dp(activity, 16);
        barParams.bottomMargin = dp(activity, 14);
        card.root.addView(card.bar, barParams);
        Button cancelButton = card.button(ThemeKit.arabic(activity) ? "إلغاء" : "Cancel", cancel);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                dp(activity, 130), dp(activity, 38));
        cancelParams.gravity = Gravity.CENTER;
        card.root.addView(cancelButton, cancelParams);
        card.dialog.setCancelable(false);
        card.show();
        cancelButton.requestFocus();
        return card;
    }

    /**
     * Shows final counts with all three ticks and 100%. No bar is created, so updateTotals skips
     * it.
     */
    public static void result(Activity activity, JSONObject account, int[] counts) {
        Card card = new Card(activity, account, ThemeKit.arabic(activity) ?
                "اكتمل التحديث" : "Playlist updated", null);
        card.showNew = true;
        card.categoryCards();
        // counts is passed as the added figures, while the active totals are reread from the
        // store.
        card.update(counts, new boolean[]{true, true, true}, 3);
        Button done = card.button(ThemeKit.arabic(activity) ? "تم" : "Done", card.dialog::dismiss);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(activity, 130), dp(activity, 38));
        params.topMargin = dp(activity, 16);
        params.gravity = Gravity.CENTER;
        card.root.addView(done, params);
        card.show();
        done.requestFocus();
    }
}
