/*
 * Restyles dialogs once shown. Themed alert dialogs get a panel background, dimming, padding and
 * light text. Other dialogs only lose near-white backgrounds and have dark, non-focusable text
 * lightened. show always shows before apply, because apply reads the window's content view. apply
 * walks the view tree twice, once at once and once posted. walk recurses through children, styles
 * inputs, buttons and text, binds text entry where asked, and hooks themed lists so rows added
 * later are styled too.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class DialogStyle {
    /**
     * Records lists that already have a hierarchy listener, so each gets one only once; weak keys
     * let discarded lists be collected.
     */
    static final WeakHashMap<View, Boolean> lists = new WeakHashMap<>();

    public static Dialog builder(Object builder) {
        try {
            // create is looked up by name, so any builder with a public no-argument create
            // returning a Dialog works; failures surface as IllegalStateException.
            Dialog dialog = (Dialog) builder.getClass().getMethod("create").invoke(builder);
            show(dialog);
            return dialog;
        } catch (Exception error) {
            throw new IllegalStateException("Unable to open dialog", error);
        }
    }

    public static void show(Dialog dialog) {
        dialog.show();
        apply(dialog);
    }

    public static void message(Activity activity, String title, String message) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton("OK", null).create());
    }

    public static void fragment(Object fragment) {
        try {
            // A fragment with no dialog yet, or any reflective failure, is skipped silently.
            Dialog dialog = (Dialog) fragment.getClass().getMethod("getDialog").invoke(fragment);
            if (dialog != null) apply(dialog);
        } catch (Exception ignored) {}
    }

    public static void apply(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // Without an owning activity, the dialog is left unstyled.
        Activity activity = KeyboardLifetime.owner(dialog.getContext());
        if (activity == null) activity = dialog.getOwnerActivity();
        if (activity == null) return;
        ViewGroup content = window.findViewById(android.R.id.content);
        if (content == null) return;
        // Keeps the keyboard hidden and stops the window from resizing for it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Counts as themed when it is the platform AlertDialog or a class whose name contains the
        // appcompat AlertDialog name.
        boolean themed = dialog instanceof AlertDialog
            || dialog.getClass().getName().contains("appcompat.app.AlertDialog");
        if (themed) {
            window.setBackgroundDrawable(UiPalette.panel(activity));
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.dimAmount = 0.45f;
            window.setAttributes(layout);
            content.setPadding(PluginUi.dp(activity, 12), PluginUi.dp(activity, 8),
                PluginUi.dp(activity, 12), PluginUi.dp(activity, 8));
            content.setTag("supreme_themed_dialog");
        }
        // For unthemed dialogs, only a first child that already has a background gets the panel;
        // one without a background keeps none.
        if (!themed && content.getChildCount() > 0
            && content.getChildAt(0).getBackground() != null) {
            content.getChildAt(0).setBackground(UiPalette.panel(activity));
        }
        // The posted pass runs after the current layout to catch views added since, and it never
        // binds inputs, so binding happens at most once here.
        content.post(() -> walk(content, window, themed, false));
        // Inputs inside editor, text entry or dictation views are not bound here
        boolean bindLateInputs = content.findViewWithTag("playlist_editor") != null
            || content.findViewWithTag("supreme_text_entry") != null
            || content.findViewWithTag("supreme_voice_dictation") != null;
        walk(content, window, themed, !bindLateInputs);
    }

    static void walk(View view, Window window, boolean themed, boolean bindInputs) {
        // Rows added later are styled only if still attached when the post runs, and inputs are
        // bound for them.
        if (themed && view instanceof AbsListView && !lists.containsKey(view)) {
            lists.put(view, true);
            ((ViewGroup) view).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    child.post(() -> {
                        if (child.isAttachedToWindow()) walk(child, window, true, true);
                    });
                }
                @Override public void onChildViewRemoved(View parent, View child) {}
            });
        }
        // Each channel must exceed 210 to be cleared: 0xfff0f0f0 becomes transparent, while
        // 0xffd0d0d0, at 208, is kept.
        if (!themed && view.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            if (android.graphics.Color.red(color) > 210
                && android.graphics.Color.green(color) > 210
                && android.graphics.Color.blue(color) > 210) {
                view.setBackgroundColor(0);
            }
        }
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            if (themed) {
                input.setTextColor(0xffffffff);
                input.setHintTextColor(0xffbdd0e0);
                input.setBackground(UiPalette.key(input.getContext(), ""));
                input.setPadding(PluginUi.dp(input.getContext(), 12),
                    PluginUi.dp(input.getContext(), 8),
                    PluginUi.dp(input.getContext(), 12),
                    PluginUi.dp(input.getContext(), 8));
            }
            if (bindInputs) TextEntry.bind(input, window);
        } else if (view instanceof Button) {
            UiPalette.button((TextView) view);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            int color = text.getCurrentTextColor();
            // Themed dialogs recolour every plain TextView; unthemed ones only recolour
            // non-focusable text with each channel below 80, such as 0xff333333.
            if (themed || (!view.isFocusable() && android.graphics.Color.red(color) < 80
                && android.graphics.Color.green(color) < 80 && android.graphics.Color.blue(color) < 80)) {
                text.setTextColor(0xffe9f2fa);
            }
        } else if (themed && view instanceof ViewGroup && view.getBackground() != null) {
            view.setBackgroundColor(0);
        }
        // Children are always visited, including those of lists, inputs and groups already handled
        // above.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), window, themed, bindInputs);
            }
        }
    }
}
