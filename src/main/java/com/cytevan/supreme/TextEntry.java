/*
 * Replaces the system soft keyboard for EditText fields with a dialog editor. bind turns off the
 * soft keyboard on a field and calls show on click, touch release or Enter. show builds a dialog
 * that holds a copy of the field's text, Copy/Paste/Cancel/Done buttons and an InlineKeyboard that
 * types into that copy. Text reaches the original field only through Done or the keyboard's
 * completion callback. The static open map allows one dialog per Activity at a time; its entry is
 * added before the dialog is built and removed on dismissal or on failure.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class TextEntry {
    /**
     * Fields already bound. Weak keys let a discarded view still be collected, and the check in
     * bind stops listeners being installed twice on the same field.
     */
    static final WeakHashMap<EditText, Boolean> bound = new WeakHashMap<>();
    /**
     * Activities that currently show an editor dialog. show refuses a second dialog while an entry
     * exists, and only the dismiss listener or the failure path removes it.
     */
    static final WeakHashMap<Activity, Boolean> open = new WeakHashMap<>();

    /**
     * Repeated calls for the same field return early through bound. It also sets the host window
     * to keep the soft keyboard hidden and not resize, so only the dialog editor appears.
     */
    public static void bind(EditText edit, Window window) {
        if (bound.containsKey(edit)) return;
        bound.put(edit, true);
        edit.setShowSoftInputOnFocus(false);
        if (Build.VERSION.SDK_INT >= 26) edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        edit.setOnClickListener(view -> show(edit));
        // Touch down focuses the field, and the show on touch up is posted so it runs after the
        // current event. Returning false lets normal touch and click handling continue; the click
        // listener may then call show too, which the open check turns into a no-op.
        edit.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) edit.requestFocus();
            if (event.getAction() == MotionEvent.ACTION_UP) edit.post(() -> show(edit));
            return false;
        });
        edit.setOnKeyListener((view, key, event) -> {
            // Enter and D-pad centre are consumed on both down and up so their default action
            // never runs, but the editor opens only once, on key up.
            if (key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_DPAD_CENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) show(edit);
            return true;
        });
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public static void show(EditText edit) {
        Activity activity = KeyboardLifetime.owner(edit.getContext());
        // No dialog opens for a missing or finishing Activity, a disabled field, or an Activity
        // that already has one open.
        if (activity == null || activity.isFinishing() || open.containsKey(activity) || !edit.isEnabled()) return;
        // Marked open before setup, so another show call arriving meanwhile returns early; any
        // soft keyboard already showing for the field's window is hidden next.
        open.put(activity, true);
        ((android.view.inputmethod.InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(edit.getWindowToken(), 0);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        // Compact layout when screen height in dp is under 520; e.g. 1080 px at density 2.625
        // gives about 411 dp, so smaller rows and text are used.
        boolean compact = activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density < 520;
        LinearLayout root = new LinearLayout(activity);
        root.setTag("supreme_text_entry");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(PluginUi.dp(activity, 14), PluginUi.dp(activity, 12),
                PluginUi.dp(activity, 14), PluginUi.dp(activity, 12));
        root.setBackground(UiPalette.panel(activity));
        // Prompt text prefers the field's hint, then its content description, then a fixed
        // fallback.
        String description = edit.getHint() != null ? edit.getHint().toString()
                : edit.getContentDescription() == null ? "Edit text"
                : edit.getContentDescription().toString();
        TextView prompt = PluginUi.label(activity, description, 18);
        prompt.setTypeface(null, Typeface.BOLD);
        root.addView(prompt);
        EditText value = new EditText(activity);
        value.setId(View.generateViewId());
        value.setTag("text_entry_value");
        value.setTextColor(Color.WHITE);
        value.setTextSize(18);
        value.setSingleLine(true);
        // Input type, transformation method and filters are copied so the editor masks and limits
        // text the same way the original field does.
        value.setInputType(edit.getInputType());
        value.setTransformationMethod(edit.getTransformationMethod());
        value.setFilters(edit.getFilters());
        value.setShowSoftInputOnFocus(false);
        if (Build.VERSION.SDK_INT >= 26)
            value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        value.setText(edit.getText());
        value.setSelection(value.length());
        value.setPadding(PluginUi.dp(activity, 10), 0, PluginUi.dp(activity, 10), 0);
        value.setBackground(UiPalette.key(activity, ""));
        root.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PluginUi.dp(activity, compact ? 36 : 44)));
        LinearLayout tools = new LinearLayout(activity);
        root.addView(tools);
        Button copy = PluginUi.button(activity, "Copy", () -> {
            ClipData clip = ClipData.newPlainText("Text", value.getText());
            // For password input (text or numeric PIN) on API 24 and later, the clip is flagged
            // sensitive so clipboard previews can hide it.
            if (((value.getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0
                    || (value.getInputType() & (android.text.InputType.TYPE_MASK_CLASS | android.text.InputType.TYPE_MASK_VARIATION))
                    == (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD))
                    && Build.VERSION.SDK_INT >= 24) {
                android.os.PersistableBundle flags = new android.os.PersistableBundle();
                flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(flags);
            }
            ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        });
        Button paste = PluginUi.button(activity, "Paste", () -> {
            ClipboardManager manager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = manager.getPrimaryClip();
            // An empty clipboard does nothing; only the first item is used, coerced to text so
            // non-text clips still yield something to insert.
            if (clip == null || clip.getItemCount() <= 0) return;
            CharSequence insert = clip.getItemAt(0).coerceToText(activity);
            // Positions are clamped to 0 because they can be -1 with no selection, and ordered
            // with min/max because a selection can run backwards; an empty range inserts at the
            // cursor, otherwise the selection is replaced.
            int start = Math.max(0, value.getSelectionStart());
            int end = Math.max(0, value.getSelectionEnd());
            value.getText().replace(Math.min(start, end), Math.max(start, end), insert);
        });
        Button cancel = PluginUi.button(activity, "Cancel", dialog::dismiss);
        Button done = PluginUi.button(activity, "Done", () -> {
            // Only Done and the keyboard callback write back; Cancel just dismisses and leaves the
            // original field untouched.
            edit.setText(value.getText());
            edit.setSelection(edit.length());
            dialog.dismiss();
        });
        copy.setTag("text_entry_copy");
        paste.setTag("text_entry_paste");
        ClipboardIcon.apply(copy, false);
        ClipboardIcon.apply(paste, true);
        for (Button action : new Button[]{copy, paste, cancel, done}) {
            UiPalette.button(action);
            action.setTextSize(compact ? 11 : 13);
            boolean icon = action == copy || action == paste;
            // Copy and Paste get a fixed icon width with weight 0; Cancel and Done get width 0
            // with weight 1, so they split the remaining row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(icon
                    ? PluginUi.dp(activity, compact ? 32 : 38) : 0,
                    PluginUi.dp(activity, compact ? 30 : 38), icon ? 0 : 1);
            params.rightMargin = PluginUi.dp(activity, 5);
            tools.addView(action, params);
        }
        LinearLayout keyboardDock = new LinearLayout(activity);
        keyboardDock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dockParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dockParams.topMargin = PluginUi.dp(activity, 8);
        root.addView(keyboardDock, dockParams);
        try {
            // The keyboard's completion callback writes the text back and closes the dialog, like
            // Done but without moving the original field's cursor.
            InlineKeyboard keyboard = new InlineKeyboard(activity, keyboardDock, value,
                    UiPalette.accent(activity), compact, () -> {
                edit.setText(value.getText());
                dialog.dismiss();
            });
            // Dismissal by any route closes the keyboard, frees this Activity for the next show
            // and returns focus to the original field.
            dialog.setOnDismissListener(finished -> {
                keyboard.close();
                open.remove(activity);
                edit.requestFocus();
            });
            dialog.setContentView(root);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            DialogStyle.show(dialog);
            // Width is 95% of the screen, capped at 840 dp; e.g. 1080 px wide gives 1026 px, below
            // the 2520 px cap at density 3.
            int dialogWidth = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.95f);
            dialogWindow.setLayout(Math.min(PluginUi.dp(activity, 840), dialogWidth), WindowManager.LayoutParams.WRAP_CONTENT);
            keyboard.focusFirst();
        } catch (Exception ignored) {
            open.remove(activity);
            dialog.dismiss();
            DialogStyle.message(activity, "Keyboard unavailable", "Please reopen this field.");
        }
    }

}
