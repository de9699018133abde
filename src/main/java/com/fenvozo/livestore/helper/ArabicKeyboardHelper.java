package com.fenvozo.livestore.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevan.supreme.KeyboardStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * On-screen keyboard for TV remotes: Arabic, English and German letters, digits and symbols, typed
 * straight into a target EditText. The keyboard is a vertical LinearLayout of rows; each row is a
 * LinearLayout of TextView keys. Special keys: AR, EN, DE (letter layouts), Aa (case), 123 and
 * #+= (digit and symbol pages), Space, Delete, Clear and Hide.
 */
public final class ArabicKeyboardHelper {
    static final int ARABIC = 0, ENGLISH = 1, GERMAN = 2, NUMBERS = 3, SYMBOLS = 4;

    /**
     * Keyboards by the view that hosts them; KeyboardLifetime.destroy hides and removes those of a
     * finished activity.
     */
    static final Map<View, State> STATES = new HashMap<>();

    static final String[][] LETTERS = {
            // Arabic
            {"ض ص ث ق ف غ ع ه خ ح ج", "ش س ي ب ل ا ت ن م ك ط", "ذ ئ ء ؤ ر ى ة و ز ظ د"},
            // English
            {"q w e r t y u i o p", "a s d f g h j k l", "z x c v b n m . @ - _"},
            // German
            {"q w e r t z u i o p ü", "a s d f g h j k l ö ä", "y x c v b n m ß . @ -"}};
    static final String[] NUMBER_ROWS = {"1 2 3 4 5 6 7 8 9 0", "- / : ; ( ) $ & @ \"", ". , ? ! ' _ + = * #"};
    static final String[] SYMBOL_ROWS = {"[ ] { } # % ^ * + =", "_ \\ | ~ < > € £ ¥ •", ". , ? ! ' / : ; @ &"};
    static final String DIGITS = "1 2 3 4 5 6 7 8 9 0";

    /** One keyboard: where it is hosted, what it types into, and its current page. */
    public static final class State {
        /** The view that hosts the keyboard (the caller adds the keyboard to it). */
        View root;
        /** The field keys type into; null types nothing. */
        EditText target;
        /** 0 Arabic, 1 English, 2 German, 3 digits (123), 4 symbols (#+=). */
        int mode = ENGLISH;
        boolean upperCase;
        /** The keyboard view built by buildKeyboard. */
        LinearLayout keyboard;
        /** The letter layout that 123 and #+= return to. */
        int letters = ENGLISH;

        public State() {
        }
    }

    private ArabicKeyboardHelper() {
    }

    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Builds the keyboard for state.mode and state.upperCase, stores it in state.keyboard and
     * registers the state under its root. The caller adds the returned view to its layout.
     */
    static LinearLayout buildKeyboard(State state) {
        Context context = state.root != null ? state.root.getContext() : state.target.getContext();
        LinearLayout keyboard = new LinearLayout(context);
        keyboard.setOrientation(LinearLayout.VERTICAL);
        state.keyboard = keyboard;
        if (state.mode <= GERMAN) state.letters = state.mode;
        fill(state);
        STATES.put(state.root != null ? state.root : keyboard, state);
        return keyboard;
    }

    /** (Re)creates the rows of state.keyboard for the current page, then applies the shared key style. */
    static void fill(State state) {
        LinearLayout keyboard = state.keyboard;
        // A rebuild keeps the look the host gave the keyboard after the first build.
        boolean rebuild = keyboard.getChildCount() > 0;
        Drawable background = keyboard.getBackground();
        int[] padding = {keyboard.getPaddingLeft(), keyboard.getPaddingTop(),
                keyboard.getPaddingRight(), keyboard.getPaddingBottom()};
        keyboard.removeAllViews();
        String[] rows;
        if (state.mode == NUMBERS) rows = NUMBER_ROWS;
        else if (state.mode == SYMBOLS) rows = SYMBOL_ROWS;
        else {
            String[] letters = LETTERS[Math.max(ARABIC, Math.min(GERMAN, state.mode))];
            rows = new String[]{DIGITS, letters[0], letters[1], letters[2]};
        }
        for (String row : rows) {
            LinearLayout line = row(keyboard);
            for (String key : row.split(" ")) {
                // Character-wise, so ß stays one key instead of becoming "SS".
                if (state.mode <= GERMAN && state.upperCase && key.length() == 1)
                    key = String.valueOf(Character.toUpperCase(key.charAt(0)));
                key(state, line, key, 1f);
            }
        }
        LinearLayout actions = row(keyboard);
        key(state, actions, "AR", 1f);
        key(state, actions, "EN", 1f);
        key(state, actions, "DE", 1f);
        key(state, actions, "Aa", 1f);
        key(state, actions, "123", 1f);
        key(state, actions, "#+=", 1f);
        key(state, actions, "Space", 3f);
        key(state, actions, "Delete", 1.5f);
        key(state, actions, "Clear", 1.2f);
        key(state, actions, "Hide", 1.2f);
        // The shared style also adds the Voice key to the last row.
        if (state.target != null) KeyboardStyle.apply(state, keyboard);
        if (rebuild) {
            keyboard.setBackground(background);
            keyboard.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }

    static LinearLayout row(LinearLayout keyboard) {
        LinearLayout row = new LinearLayout(keyboard.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        keyboard.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(keyboard.getContext(), 34)));
        return row;
    }

    static void key(State state, LinearLayout row, String label, float weight) {
        Context context = row.getContext();
        TextView key = new TextView(context);
        key.setText(label);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(0xFFFFFFFF);
        key.setTextSize(label.length() > 1 ? 11 : 17);
        key.setBackgroundColor(0xFF263545);
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        key.setClickable(true);
        key.setSingleLine(true);
        key.setOnClickListener(v -> press(state, label));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        int margin = dp(context, 2);
        params.setMargins(margin, margin, margin, margin);
        row.addView(key, params);
    }

    /**
     * Handles one key: page and case keys rebuild the rows, Space/Delete/Clear edit the field,
     * Hide hides the keyboard, and anything else is typed at the cursor (replacing a selection).
     * Text goes through the field's filters, so length limits still apply.
     */
    static void press(State state, String label) {
        switch (label) {
            case "AR": page(state, ARABIC); return;
            case "EN": page(state, ENGLISH); return;
            case "DE": page(state, GERMAN); return;
            case "123": page(state, state.mode == NUMBERS ? state.letters : NUMBERS); return;
            case "#+=": page(state, state.mode == SYMBOLS ? state.letters : SYMBOLS); return;
            case "Aa":
                state.upperCase = !state.upperCase;
                if (state.keyboard != null) fill(state);
                return;
            case "Hide": hide(state); return;
            default:
        }
        EditText target = state.target;
        if (target == null) return;
        Editable text = target.getText();
        int start = Math.min(target.getSelectionStart(), target.getSelectionEnd());
        int end = Math.max(target.getSelectionStart(), target.getSelectionEnd());
        if (start < 0) start = end = text.length();
        if (label.equals("Clear")) {
            text.clear();
            return;
        }
        if (label.equals("Delete")) {
            if (start == end && start > 0) start = Character.isLowSurrogate(text.charAt(start - 1)) && start > 1 ? start - 2 : start - 1;
            if (start < end) text.delete(start, end);
            target.setSelection(Math.min(start, text.length()));
            return;
        }
        String value = label.equals("Space") ? " " : label;
        int before = text.length();
        text.replace(start, end, value);
        // Filters may shorten or drop the insert; the cursor follows what was really added.
        target.setSelection(Math.max(0, Math.min(text.length(), start + text.length() - before + (end - start))));
    }

    static void page(State state, int mode) {
        state.mode = mode;
        if (mode <= GERMAN) state.letters = mode;
        if (state.keyboard != null) fill(state);
    }

    /** Hides the keyboard view of this state, if it still has one. */
    static void hide(State state) {
        if (state.keyboard != null) state.keyboard.setVisibility(View.GONE);
    }
}
