/*
 * Replaces a native VOD player's control overlay with a custom bottom card, built around views
 * taken from the host activity. The constructor fetches the player's own views through
 * NativeVodBridge and hides every original child of the control container. It moves the title,
 * time labels, seek bar and buttons into a panel that it adds to that container. Focus, hover and
 * touch on any control call wake, which shows the controls and schedules hide 6.5 seconds out.
 * sync pulls play-when-ready, quality and verified-source count from the player to refresh the
 * play glyph, captions and detail text. key must receive both the down and the up of each key,
 * because a claimed down also consumes its matching up.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class VodControlBar extends FrameLayout {
    final Activity activity;
    final VodPlayerOptions options;
    final ViewGroup controls;
    final SeekBar seek;
    /**
     * Hides the controls only while the activity window has focus; otherwise it retries every
     * second until the activity is finishing, so controls stay up while another window holds
     * focus.
     */
    final Runnable hide;
    final LinearLayout panel, row;
    final TextView detail;
    final ArrayList<View> buttons = new ArrayList<>();
    final ArrayList<TextView> captions = new ArrayList<>();
    /**
     * Every ImageButton added to the row, mapped to its Glyph, so sync can put the glyph back and
     * repaint it after play state changes.
     */
    final Map<ImageButton, Glyph> icons = new HashMap<>();
    /**
     * Set on an OK/Enter down over a row button, so the click happens on the matching up rather
     * than on the down.
     */
    boolean activateOnRelease;
    boolean playing = true;
    /**
     * rowIndex starts at 2, the play button's slot, and tracks the last focused row button.
     * handled holds the key code whose up is still owed, or -1 for none.
     */
    int rowIndex = 2, handled = -1;

    VodControlBar(VodPlayerOptions options) throws Exception {
        super(options.activity);
        setId(View.generateViewId());
        this.options = options;
        activity = options.activity;
        // Each NativeVodBridge lookup is cast directly, so a wrong type or a failed lookup throws
        // out of the constructor.
        controls = (ViewGroup) NativeVodBridge.get(activity, "ly_control");
        seek = (SeekBar) NativeVodBridge.get(activity, "seekBar");
        View back = (View) NativeVodBridge.get(activity, "btn_back"), rw = (View) NativeVodBridge.get(activity, "btn_rewind");
        View play = (View) NativeVodBridge.get(activity, "btn_play"), ff = (View) NativeVodBridge.get(activity, "btn_forward");
        View audio = (View) NativeVodBridge.get(activity, "btn_audio"), sub = (View) NativeVodBridge.get(activity, "btn_sub");
        View fit = (View) NativeVodBridge.get(activity, "btn_resolution");
        find("btn_info");
        find("btn_ar_subtitle");
        find("btn_download");
        TextView title = (TextView) NativeVodBridge.get(activity, "txt_name");
        TextView start = (TextView) NativeVodBridge.get(activity, "txt_start_time");
        TextView end = (TextView) NativeVodBridge.get(activity, "txt_end_time");
        // Hides all original control children; this bar is added back to the same container at the
        // end of the constructor and stays visible.
        for (int i = 0; i < controls.getChildCount(); i++) controls.getChildAt(i).setVisibility(GONE);
        controls.setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        hide = new Runnable() { public void run() {
            if (activity.hasWindowFocus()) controls.setVisibility(GONE);
            else if (!activity.isFinishing()) options.ui.postDelayed(this, 1000);
        }};

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(8));
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ 0xdd281b31, 0xe814101e });
        card.setCornerRadius(dp(16));
        card.setStroke(dp(1), 0x99946da7);
        panel.setBackground(card);
        panel.setElevation(dp(12));
        // -1 is MATCH_PARENT, so the card spans the width minus 22dp side margins, with a fixed
        // 164dp height pinned to the bottom.
        LayoutParams p = new LayoutParams(-1, dp(164), Gravity.BOTTOM);
        p.setMargins(dp(22), 0, dp(22), dp(16));
        addView(panel, p);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        detach(title);
        title.setVisibility(VISIBLE);
        title.setTextSize(18f);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(28), 1));
        detail = new TextView(activity);
        detail.setTextColor(0xffe0b2f2);
        detail.setTextSize(12f);
        detail.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        top.addView(detail, new LinearLayout.LayoutParams(dp(150), dp(28)));
        panel.addView(top);

        LinearLayout time = new LinearLayout(activity);
        time.setGravity(Gravity.CENTER_VERTICAL);
        // A view can have only one parent, so these must be removed from the native layout before
        // addView, which would otherwise throw.
        detach(start); detach(end); detach(seek);
        for (TextView t : new TextView[]{ start, end }) {
            t.setVisibility(VISIBLE); t.setTextColor(0xffdae6ef); t.setTextSize(12f); t.setSingleLine(true);
        }
        end.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        time.addView(start, new LinearLayout.LayoutParams(dp(62), dp(30)));
        seek.setVisibility(VISIBLE);
        seek.setFocusable(true); seek.setFocusableInTouchMode(true);
        seek.setProgressTintList(ColorStateList.valueOf(0xffcf8aee));
        seek.setThumbTintList(ColorStateList.valueOf(0xffcf8aee));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xff47364f));
        time.addView(seek, new LinearLayout.LayoutParams(0, dp(32), 1));
        time.addView(end, new LinearLayout.LayoutParams(dp(70), dp(30)));
        panel.addView(time, new LinearLayout.LayoutParams(-1, dp(34)));
        row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.setClipChildren(false);
        panel.addView(row, new LinearLayout.LayoutParams(-1, dp(80)));

        // The quality and sources buttons are stored on options because sync and the button
        // listeners reach them there.
        options.quality = icon(true); options.source = icon(false);
        options.quality.setOnClickListener(v -> options.qualities());
        options.source.setOnClickListener(v -> options.sources());
        // Order matters: play is the third button, index 2, which sync's captions.get(2) and key's
        // buttons.get(2) both assume.
        add(back, "Back", false); add(rw, "Rewind", false); add(play, "Pause", true); add(ff, "Forward", false);
        audio.setOnClickListener(v -> GlassTracks.show(activity, 1, "Audio language"));
        add(audio, "Audio", false);
        add(sub, "Subtitles", false);
        fit.setOnClickListener(v -> ScreenFit.show(activity));
        add(fit, "Screen fit", false);
        // Non-legacy sessions get the quality and sources buttons; legacy ones get previous and
        // next episode only when the layout has views with those names.
        if (!options.session.meta.optBoolean("_legacySession")) {
            add(options.quality, "Quality", false); add(options.source, "Sources", false);
        } else {
            View prev = find("btn_previous"), next = find("btn_next");
            if (prev != null) add(prev, "Previous episode", false);
            if (next != null) add(next, "Next episode", false);
        }
        // Left and right are clamped, so the ends point to themselves. Up always goes to the seek
        // bar, and down points to the button itself so focus cannot drop below the row.
        for (int i = 0; i < buttons.size(); i++) {
            View b = buttons.get(i);
            b.setNextFocusLeftId(buttons.get(Math.max(0, i - 1)).getId());
            b.setNextFocusRightId(buttons.get(Math.min(buttons.size() - 1, i + 1)).getId());
            b.setNextFocusUpId(seek.getId()); b.setNextFocusDownId(b.getId());
        }
        // Down from the seek bar defaults to play, but key sends it to the last focused button
        // (rowIndex) whenever key sees the event first.
        seek.setNextFocusDownId(play.getId());
        seek.setNextFocusUpId(seek.getId());
        seek.setOnFocusChangeListener((v, f) -> { if (f) wake(); });
        seek.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_DOWN) wake(); return false; });
        controls.addView(this, new ViewGroup.LayoutParams(-1, -1));
        sync();
    }

    /**
     * Null-safe: does nothing for a null view or a view with no ViewGroup parent.
     */
    static void detach(View v) { if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); }
    int dp(float value) { return PluginUi.dp(activity, value); }

    /**
     * getIdentifier returns 0 when the package has no id by that name, which becomes null here
     * rather than a lookup.
     */
    View find(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * A generated id is needed because the focus links in the constructor refer to buttons by id.
     */
    ImageButton icon(boolean quality) {
        ImageButton b = new ImageButton(activity);
        b.setId(View.generateViewId());
        b.setImageDrawable(new Glyph(quality ? "quality" : "sources"));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return b;
    }

    /**
     * hot is the focused or hovered look. Primary controls get a larger 17dp corner radius and a
     * light fill; the others get a translucent dark fill.
     */
    GradientDrawable circle(boolean hot, boolean primary) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(primary ? 17 : 13));
        shape.setColor(hot ? 0xffa963c7 : primary ? 0xffeedcf5 : 0x663b2b45);
        shape.setStroke(dp(hot ? 2 : 1), hot ? 0xfff4d6ff : primary ? 0xfff6eafa : 0xff80658f);
        return shape;
    }

    /**
     * Detaches the view, gives it an id if it has none, and appends it to buttons. It wraps the
     * view with a caption in an equal-weight column of the row, then wires focus, hover and touch
     * to wake and emphasis.
     */
    void add(View v, String label, boolean primary) {
        detach(v); v.setVisibility(VISIBLE); v.setFocusable(true); v.setFocusableInTouchMode(true);
        v.setClickable(true);
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        v.setContentDescription(label);
        int index = buttons.size(); buttons.add(v);
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setClipChildren(false);
        row.addView(wrapper, new LinearLayout.LayoutParams(0, -1, 1));
        // Width of the screen in dp, used to size buttons so roughly nine fit in the row.
        float screenDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        // Worked example: on a 960dp screen (960-78)/9 = 98, minus 8 for secondary gives 90, so
        // sizes cap at 60 and 47. On a 320dp screen about 26.9 (or 18.9) falls to the 30dp floor.
        float free = Math.max(30f, (screenDp - 78f) / 9f - (primary ? 0 : 8));
        int size = dp(Math.min(primary ? 60f : 47f, free));
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so focused wins over hovered, and the
        // empty state set is the fallback.
        state.addState(new int[]{ android.R.attr.state_focused }, circle(true, primary));
        state.addState(new int[]{ android.R.attr.state_hovered }, circle(true, primary));
        state.addState(new int[]{}, circle(false, primary));
        v.setBackground(state);
        if (v instanceof ImageButton) {
            ImageButton b = (ImageButton) v;
            // The glyph kind is the lower-cased label. "Pause" yields "pause", whose drawing
            // depends on playing, not the label, so it still flips to a play triangle.
            Glyph g = new Glyph(label.toLowerCase(Locale.ROOT));
            icons.put(b, g);
            b.setImageDrawable(g);
            b.setPadding(dp(primary ? 15 : 10), dp(primary ? 15 : 10),
                    dp(primary ? 15 : 10), dp(primary ? 15 : 10));
            // The wide quality and sources glyphs get 6dp padding instead of 10dp so they fill
            // more of the circle.
            if (v == options.quality || v == options.source)
                b.setPadding(dp(6), dp(6), dp(6), dp(6));
            b.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Primary buttons use a dark icon on a light fill; others use a light icon on a dark
            // fill, and emphasis restores these same tints.
            b.setImageTintList(ColorStateList.valueOf(primary ? 0xff301b3e : 0xfff6eafa));
        }
        wrapper.addView(v, new LinearLayout.LayoutParams(size, size));
        TextView caption = new TextView(activity);
        caption.setText(label);
        caption.setTextColor(0xffcbb9d6);
        caption.setTextSize(10f);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        caption.setPadding(0, dp(4), 0, 0);
        wrapper.addView(caption, new LinearLayout.LayoutParams(-1, dp(18)));
        captions.add(caption);
        // Focus records this button's index in rowIndex so Down from the seek bar returns here.
        // The highlight stays on while the view is still hovered.
        v.setOnFocusChangeListener((view, focus) -> {
            if (focus) { rowIndex = index; wake(); }
            emphasis(view, caption, focus || view.isHovered(), primary);
        });
        v.setOnHoverListener((view, event) -> {
            // Any hover action other than exit, including enter and move, counts as hovering.
            boolean hover = event.getAction() != MotionEvent.ACTION_HOVER_EXIT;
            view.setHovered(hover);
            if (hover) wake();
            emphasis(view, caption, hover || view.isFocused(), primary);
            return false;
        });
        v.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) wake();
            // Refreshes 60 ms after release so the click has taken effect before the play glyph
            // and caption are read. Returning false lets the normal click proceed.
            if (event.getAction() == MotionEvent.ACTION_UP)
                options.ui.postDelayed(() -> sync(), 60);
            return false;
        });
    }

    /**
     * Scales the view to 1.12 over 120 ms, raises it 8dp and whitens caption and icon when
     * emphasised. It reverts all of these otherwise.
     */
    void emphasis(View v, TextView caption, boolean focus, boolean primary) {
        v.animate().scaleX(focus ? 1.12f : 1f).scaleY(focus ? 1.12f : 1f)
                .setDuration(120).start();
        v.setElevation(dp(focus ? 8 : 0));
        caption.setTextColor(focus ? 0xffffffff : 0xffcbb9d6);
        if (v instanceof ImageButton)
            ((ImageButton) v).setImageTintList(ColorStateList.valueOf(focus ? 0xffffffff
                    : (primary ? 0xff301b3e : 0xfff6eafa)));
    }

    /**
     * Removing the pending hide before posting keeps a single timer, restarting the 6.5 s window.
     * Cancelling the native hideInfoTicker stops the player hiding controls on its own, and
     * failures there are ignored.
     */
    void wake() {
        controls.setVisibility(VISIBLE);
        try { ((Handler) NativeVodBridge.get(activity, "handler")).removeCallbacks((Runnable) NativeVodBridge.get(activity, "hideInfoTicker")); } catch (Exception ignored) {}
        options.ui.removeCallbacks(hide);
        options.ui.postDelayed(hide, 6500);
    }

    /**
     * Any non-Boolean result from getPlayWhenReady counts as paused. Any exception skips the
     * remaining updates silently.
     */
    void sync() {
        try {
            playing = Boolean.TRUE.equals(options.call("getPlayWhenReady"));
            for (Map.Entry<ImageButton, Glyph> e : icons.entrySet()) {
                // Puts the Glyph back if something replaced the drawable. invalidateSelf then
                // repaints it, because Glyph reads playing from this bar.
                if (e.getKey().getDrawable() != e.getValue()) e.getKey().setImageDrawable(e.getValue());
                e.getValue().invalidateSelf();
            }
            // Guarded because index 2 exists only once at least three buttons were added.
            if (captions.size() > 2) {
                captions.get(2).setText(playing ? "Pause" : "Play");
                buttons.get(2).setContentDescription(playing ? "Pause" : "Play");
            }
            int count = options.session.verified(options.qualityIndex).size();
            // Legacy sessions show a fixed label. Otherwise the quality name is followed by the
            // file count, for example a count of 1 reads "1 file" and 3 reads "3 files".
            detail.setText(options.session.meta.optBoolean("_legacySession") ? "Playlist VOD"
                    : SourceInfo.QUALITIES[options.qualityIndex] + "  ·  " + count + (count == 1 ? " file" : " files"));
            options.quality.setContentDescription("Quality: " + SourceInfo.QUALITIES[options.qualityIndex]);
            options.source.setContentDescription("Sources: " + count + " verified");
            // Tooltips need API 26, so older devices get only the content descriptions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                options.quality.setTooltipText("Quality · " + SourceInfo.QUALITIES[options.qualityIndex]);
                options.source.setTooltipText("Choose a verified source");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns true when the event is consumed. A claimed key-down records its code in handled so
     * the matching key-up is consumed too.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode(), action = event.getAction();
        View focused = activity.getCurrentFocus();
        // Act on the key-up matching a claimed key-down; OK/Enter clicks the focused button on release.
        if ((action == KeyEvent.ACTION_UP) && handled == code) {
            // State is cleared before performClick, so a click that triggers more key events
            // starts fresh.
            boolean pendingCenter = activateOnRelease; activateOnRelease = false; handled = -1;
            if (pendingCenter && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                    && buttons.contains(focused)) { focused.performClick(); sync(); }
            return true;
        }
        if (action != KeyEvent.ACTION_DOWN) return false;
        // A fresh down cancels any click still pending from an earlier OK press.
        activateOnRelease = false;
        // Back while visible only hides the controls, and both its down and its up are consumed.
        // Back while hidden falls through as non-navigation and is passed on.
        if (code == KeyEvent.KEYCODE_BACK && controls.getVisibility() == VISIBLE)
            controls.setVisibility(GONE);
        else {
            // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER cover up, down, left, right and center;
            // Enter is added to them.
            boolean navigation = (code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER)
                || code == KeyEvent.KEYCODE_ENTER;
            if (!navigation) return false;
            if (controls.getVisibility() == VISIBLE) {
                int index = buttons.indexOf(focused);
                // On a row button, left and right move with clamping and up goes to the seek bar.
                // Down is consumed without moving, and OK/Enter waits for release.
                if (index >= 0) {
                    wake(); handled = code;
                    activateOnRelease = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT) buttons.get(Math.max(0, index - 1)).requestFocus();
                    else if (code == KeyEvent.KEYCODE_DPAD_RIGHT)
                        buttons.get(Math.min(buttons.size() - 1, index + 1)).requestFocus();
                    else if (code == KeyEvent.KEYCODE_DPAD_UP) seek.requestFocus();
                    return true;
                }
                // Keys are handled only on a row button or the seek bar; focus anywhere else is
                // left to the system.
                if (focused != seek) return false;
                wake();
                // Returns to the last focused button, clamped into range in case rowIndex is out
                // of bounds.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) buttons.get(Math.max(0, Math.min(buttons.size() - 1, rowIndex))).requestFocus();
                else if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) {
                    // Up, OK and Enter on the seek bar are consumed with no action; only left and
                    // right reach the seek below.
                    if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                    try {
                        long now = ((Number) options.call("getCurrentPosition")).longValue();
                        long total = ((Number) options.call("getDuration")).longValue();
                        // Jumps 10 s. For example, at 5000 ms left gives max(0, -5000) = 0, and at
                        // 95000 of 100000 right gives min(100000, 105000) = 100000.
                        long target = Math.max(0, now + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000));
                        // A duration of zero or less leaves no upper clamp.
                        if (total > 0) target = Math.min(total, target);
                        // Calls seekTo(long) through reflection on the ExoPlayer Player interface;
                        // any failure is ignored.
                        PluginPlaybackActivity.invoke(options.player(), "com.google.android.exoplayer2.Player", "seekTo", new Class<?>[]{long.class}, target);
                    } catch (Exception ignored) {}
                }
            } else { wake(); buttons.get(2).requestFocus(); }
        }
        // Covers the seek-bar and reveal paths, so their key-ups are consumed by the first branch.
        handled = code;
        return true;
    }

    /**
     * Draws either the quality badge or the circular-arrows mark on the same 40-unit grid that
     * Glyph uses.
     */
    static final class Symbol extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean quality; int color = Color.WHITE;
        Symbol(boolean quality) { this.quality = quality; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds(); c.save();
            // Maps the 40x40 drawing grid onto whatever bounds the drawable is given.
            c.translate(b.left, b.top); c.scale(b.width() / 40f, b.height() / 40f);
            paint.setColor(color); paint.setStrokeWidth(2.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (quality) {
                // Outlines the badge, then switches to fill for the centred text.
                RectF r = new RectF(1, 8, 39, 32);
                c.drawRoundRect(r, 4, 4, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
                paint.setTextSize(12);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText("HD\u20134K", 20, 24, paint);
            } else { // circular arrows
                RectF o = new RectF(7, 7, 33, 33);
                c.drawArc(o, -55, 135, false, paint); c.drawArc(o, 125, 135, false, paint);
                arrow(c, 80); arrow(c, 260);
            }
            c.restore();
        }
        void arrow(Canvas c, float degrees) {
            // Places the arrow on the radius-13 circle around (20,20). (px, py) is the tangent
            // direction, so the tip sits 3 units ahead and the 8-unit-wide base sits 5 units
            // behind.
            double rad = Math.toRadians(degrees); float x = 20 + (float) Math.cos(rad) * 13, y = 20 + (float) Math.sin(rad) * 13;
            float px = -(float) Math.sin(rad), py = (float) Math.cos(rad); Path p = new Path();
            p.moveTo(x + px * 3, y + py * 3); p.lineTo(x - px * 5 - (float) Math.cos(rad) * 4, y - py * 5 - (float) Math.sin(rad) * 4);
            p.lineTo(x - px * 5 + (float) Math.cos(rad) * 4, y - py * 5 + (float) Math.sin(rad) * 4); p.close();
            paint.setStyle(Paint.Style.FILL); c.drawPath(p, paint); paint.setStyle(Paint.Style.STROKE);
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The colour is resolved from the tint for the current drawable state; a null tint means
         * white.
         */
        @Override public void setTintList(ColorStateList tint) { color = tint == null ? Color.WHITE : tint.getColorForState(getState(), tint.getDefaultColor()); invalidateSelf(); }
        @Override public int getIntrinsicWidth() { return 40; } @Override public int getIntrinsicHeight() { return 40; }
    }

    // Transport glyphs drawn on a 40x40 grid, chosen by the lower-cased button label.
    final class Glyph extends Drawable {
        /**
         * Inner, non-static class, so draw reads the enclosing bar's playing flag for the play and
         * pause kinds.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind; int color = Color.WHITE;
        Glyph(String kind) { this.kind = kind; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds(); c.save(); c.translate(b.left, b.top); c.scale(b.width() / 40f, b.height() / 40f);
            paint.setColor(color); paint.setStrokeWidth(2.5f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (kind.equals("play") || kind.equals("pause")) {
                paint.setStyle(Paint.Style.FILL);
                // While playing, two bars mean pause; otherwise a triangle means play.
                if (playing) { c.drawRoundRect(new RectF(10,9,16,31),2,2,paint); c.drawRoundRect(new RectF(24,9,30,31),2,2,paint); }
                else triangle(c,12,8,31,20,12,32);
            } else if (kind.equals("rewind") || kind.equals("forward")) {
                boolean rw = kind.equals("rewind");
                // Rewind is the forward shape turned 180 degrees about the centre.
                if (rw) { c.save(); c.rotate(180,20,20); }
                triangle(c,9,11,21,20,9,29); triangle(c,21,11,33,20,21,29);
                if (rw) c.restore();
            } else if (kind.equals("back")) {
                c.drawLine(31,20,9,20,paint); c.drawLine(9,20,18,11,paint); c.drawLine(9,20,18,29,paint);
            } else if (kind.equals("previous episode") || kind.equals("next episode")) {
                // Previous episode is the next-episode triangle and bar turned 180 degrees.
                if (kind.equals("previous episode")) { c.save(); c.rotate(180,20,20); }
                triangle(c,9,10,27,20,9,30); c.drawLine(31,10,31,30,paint);
                if (kind.equals("previous episode")) c.restore();
            } else if (kind.equals("audio")) {
                Path p = new Path(); p.moveTo(7,16); p.lineTo(13,16); p.lineTo(22,9); p.lineTo(22,31); p.lineTo(13,24); p.lineTo(7,24); p.close();
                c.drawPath(p, paint); c.drawArc(new RectF(17,10,34,30),-60,120,false,paint);
            } else if (kind.equals("subtitles")) {
                c.drawRoundRect(new RectF(5,9,35,31),4,4,paint); c.drawLine(10,18,18,18,paint); c.drawLine(23,18,30,18,paint); c.drawLine(10,24,24,24,paint);
            } else if (kind.equals("screen fit")) {
                // Draws one corner bracket and rotates it 90 degrees four times to frame all
                // corners.
                for (int i=0;i<4;i++){ c.save(); c.rotate(i*90,20,20); c.drawLine(8,17,8,8,paint); c.drawLine(8,8,17,8,paint); c.restore(); }
            } else if (kind.equals("quality")) {
                c.drawRoundRect(new RectF(1,8,39,32),5,5,paint); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD)); paint.setTextSize(12); paint.setTextAlign(Paint.Align.CENTER); c.drawText("HD\u20134K",20,24,paint);
            } else { // sources
                // Any kind not matched above, including "sources", draws the circular arrows.
                RectF o=new RectF(7,7,33,33); c.drawArc(o,-55,135,false,paint); c.drawArc(o,125,135,false,paint); arrow(c,80); arrow(c,260);
            }
            c.restore();
        }
        void arrow(Canvas c, float degrees) {
            double rad=Math.toRadians(degrees); float x=20+(float)Math.cos(rad)*13,y=20+(float)Math.sin(rad)*13; float px=-(float)Math.sin(rad),py=(float)Math.cos(rad); Path p=new Path(); p.moveTo(x+px*3,y+py*3); p.lineTo(x-px*5-(float)Math.cos(rad)*4,y-py*5-(float)Math.sin(rad)*4); p.lineTo(x-px*5+(float)Math.cos(rad)*4,y-py*5+(float)Math.sin(rad)*4); p.close(); paint.setStyle(Paint.Style.FILL); c.drawPath(p,paint); paint.setStyle(Paint.Style.STROKE);
        }
        void triangle(Canvas c,float x1,float y1,float x2,float y2,float x3,float y3){ Path p=new Path(); p.moveTo(x1,y1); p.lineTo(x2,y2); p.lineTo(x3,y3); p.close(); c.drawPath(p,paint); }
        @Override public void setAlpha(int a){ paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f){ paint.setColorFilter(f); }
        @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
        /**
         * Like Symbol, the tint is resolved to one colour for the current state and repainted,
         * which is how emphasis recolours icons.
         */
        @Override public void setTintList(ColorStateList t){ color = t == null ? Color.WHITE : t.getColorForState(getState(), t.getDefaultColor()); invalidateSelf(); }
        @Override public int getIntrinsicWidth(){ return 40; } @Override public int getIntrinsicHeight(){ return 40; }
    }
}
