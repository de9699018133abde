/*
 * Builds a centered, dimmed dialog whose rounded shell stacks a header with a close button, an
 * optional hint, a row of tool buttons and a scrollable list of entry cards. The static modal
 * factory constructs a Modal and fills it with entries, after which callers may add tools and call
 * show. Entries that carry an action become focusable cards that dismiss the dialog and then run
 * that action. Calling entries again rebuilds the list while keeping the scroll offset and the
 * focused card. Focus links chain the cards vertically, and the first card points up to the first
 * tool or to the close button.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Glass-card modal dialog with a title, optional hint, tool buttons and a focusable list of entries. */
public final class GlassCards {

    /**
     * Describes one row. A null action makes the card inert: it cannot be focused or clicked and
     * is left out of focus navigation. When selected is true, the title gets a check-mark prefix
     * and the card uses the selected background.
     */
    public static final class Entry {
        final String title;
        final String detail;
        final boolean selected;
        final Runnable action;
        public Entry(String title, String detail, boolean selected, Runnable action) {
            this.title = title;
            this.detail = detail;
            this.selected = selected;
            this.action = action;
        }
    }

    public static final class Modal {
        final Activity activity;
        final Dialog dialog;
        final LinearLayout root;
        final LinearLayout tools;
        final LinearLayout list;
        final ScrollView scroll;
        final Button close;
        /**
         * Holds only the actionable cards, in list order, and is cleared and refilled by every
         * entries call.
         */
        final ArrayList<View> focus = new ArrayList<>();
        /**
         * Read by the dismiss listener, so it can be set at any time before the dialog closes.
         * Dismissal by the close button, a tool or a card all reach it, and null means nothing
         * extra runs.
         */
        Runnable onClose;
        final int accent;

        Modal(Activity activity, String title, String hint) {
            this.activity = activity;
            accent = ThemeKit.accent(activity);
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(18), dp(14), dp(18), dp(12));
            // The gradient runs from top-left to bottom-right, and the accent-derived stroke
            // outlines the whole shell.
            GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xEF101A23, 0xE9091018});
            shell.setCornerRadius(dp(22)); shell.setStroke(dp(1), ThemeKit.tint(accent, 160)); root.setBackground(shell); root.setElevation(dp(18));
            LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView heading = text(title, 20, 0xFFFFFFFF); heading.setTypeface(null, Typeface.BOLD);
            head.addView(heading, new LinearLayout.LayoutParams(0, dp(38), 1));
            // The close button dismisses directly, so onClose still fires through the dismiss
            // listener. It is also the last fallback for initial focus and for the first card's up
            // link.
            close = button("×", dialog::dismiss); head.addView(close, new LinearLayout.LayoutParams(dp(44), dp(38))); root.addView(head);
            if (hint != null && !hint.isEmpty()) { TextView subtitle = text(hint, 12, 0xFFB9C9D5); subtitle.setPadding(0, dp(4), 0, dp(12)); root.addView(subtitle); }
            tools = new LinearLayout(activity); tools.setGravity(Gravity.CENTER_VERTICAL); root.addView(tools, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The list starts at a fixed 320 dp height, which entries later replaces with a height
            // sized to the number of entries.
            scroll = new ScrollView(activity); scroll.setFillViewport(false); list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, dp(10), 0, dp(3)); scroll.addView(list);
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));
            dialog.setContentView(root);
            // A transparent window background leaves only the rounded shell visible. The area
            // behind is dimmed by 0.35, and the soft keyboard is kept hidden.
            Window w = dialog.getWindow(); if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams p = w.getAttributes(); p.dimAmount = .35f; p.gravity = Gravity.CENTER; w.setAttributes(p); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); }
            dialog.setOnDismissListener(ignored -> { if (onClose != null) onClose.run(); });
        }
        int dp(float value) { return PluginUi.dp(activity, value); }
        TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
        /**
         * A generated id is required because the cards' next-focus-up links refer to tool and
         * close buttons by id.
         */
        Button button(String label, Runnable action) { Button view = PluginUi.button(activity, label, action); view.setId(View.generateViewId()); view.setTextSize(13); view.setBackground(card(false)); return view; }
        /**
         * StateListDrawable uses the first state set that matches, so focused wins over hovered.
         * The empty state set matches everything and must stay last as the default.
         */
        Drawable card(boolean selected) { StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused}, shape(ThemeKit.tint(accent, 75), accent)); states.addState(new int[]{android.R.attr.state_hovered}, shape(ThemeKit.tint(accent, 50), accent)); states.addState(new int[]{}, shape(selected ? ThemeKit.tint(accent, 40) : 0x66141C25, selected ? accent : 0x665C7184)); return states; }
        Drawable shape(int fill, int stroke) { GradientDrawable value = new GradientDrawable(); value.setColor(fill); value.setCornerRadius(dp(12)); value.setStroke(dp(1), stroke); return value; }

        public void tool(String label, Runnable action) {
            // The dialog is dismissed before the action runs, so onClose fires first and the
            // action may open another dialog.
            Button button = button(label, () -> { dialog.dismiss(); action.run(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1); params.setMargins(0, 0, dp(8), 0); tools.addView(button, params);
        }

        public void entries(List<Entry> values) {
            // The focused card is remembered by its content description, which is the entry title.
            // When titles repeat, focus returns to the first card with that title.
            String focused = null; for (View view : focus) if (view.hasFocus()) focused = String.valueOf(view.getContentDescription());
            // The scroll offset is captured before the views are removed, so it can be restored
            // after the rebuild.
            int y = scroll.getScrollY(); list.removeAllViews(); focus.clear();
            for (Entry value : values) {
                LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(11), dp(14), dp(11)); card.setBackground(card(value.selected)); card.setId(View.generateViewId());
                card.setFocusable(value.action != null); card.setFocusableInTouchMode(value.action != null); card.setClickable(value.action != null);
                TextView title = text((value.selected ? "✓  " : "") + value.title, 15, 0xFFFFFFFF); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); card.addView(title);
                if (value.detail != null && !value.detail.isEmpty()) { TextView detail = text(value.detail, 12, 0xFFC1CDD8); detail.setMaxLines(3); detail.setPadding(0, dp(5), 0, 0); card.addView(detail); }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, 0, 0, dp(8)); list.addView(card, params);
                // Only actionable cards get the title as content description and a click handler.
                // On focus they scale by 1.2% over 100 ms.
                if (value.action != null) { focus.add(card); card.setContentDescription(value.title); card.setOnClickListener(ignored -> { dialog.dismiss(); value.action.run(); }); card.setOnFocusChangeListener((ignored, hasFocus) -> ignored.animate().scaleX(hasFocus ? 1.012f : 1f).scaleY(hasFocus ? 1.012f : 1f).setDuration(100).start()); }
            }
            // Each card links up to the previous card and down to the next. The last card's down
            // link points to itself, so pressing down never leaves the list. With three cards:
            // card 0 goes up to the first tool (or close) and down to 1, and card 2 goes down to
            // 2.
            for (int i = 0; i < focus.size(); i++) {
                View item = focus.get(i); View up = i == 0 ? (tools.getChildCount() > 0 ? tools.getChildAt(0) : close) : focus.get(i - 1); item.setNextFocusUpId(up.getId());
                focus.get(i).setNextFocusDownId(focus.get(Math.min(focus.size() - 1, i + 1)).getId());
            }
            if (focused != null) for (View view : focus) if (focused.equals(String.valueOf(view.getContentDescription()))) { view.requestFocus(); break; }
            // This is posted so it runs after the new views are attached. The wanted height is
            // entries × 78 dp, clamped to the range 68 to 330 dp; for example, 2 entries give 156
            // dp and 5 entries give 330 dp. That height is then capped at half the screen height
            // in pixels, but never below 68 dp.
            root.post(() -> { scroll.scrollTo(0, y); int max = activity.getResources().getDisplayMetrics().heightPixels; int want = dp(Math.min(330, Math.max(68, values.size() * 78))); scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(want, Math.max(dp(68), max / 2)))); });
        }
        /**
         * The width is the smaller of 760 dp and 89% of the screen width. Initial focus goes to
         * the first card, otherwise to the first tool, otherwise to close.
         */
        public void show() { DialogStyle.show(dialog); Window w = dialog.getWindow(); if (w != null) w.setLayout(Math.min(dp(760), (int) (activity.getResources().getDisplayMetrics().widthPixels * .89f)), WindowManager.LayoutParams.WRAP_CONTENT); if (!focus.isEmpty()) focus.get(0).requestFocus(); else if (tools.getChildCount() > 0) tools.getChildAt(0).requestFocus(); else close.requestFocus(); }
    }

    /**
     * Tools can still be added to the returned modal before show is called.
     */
    public static Modal modal(Activity activity, String title, String hint, List<Entry> values) { Modal modal = new Modal(activity, title, hint); modal.entries(values); return modal; }
}
