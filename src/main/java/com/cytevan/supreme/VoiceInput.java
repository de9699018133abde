/*
 * Starts system speech recognition for a text field and, when the result comes back, writes the
 * first recognised phrase over the field's selection. The field and the launching activity are
 * kept as weak references between start() and result(), so the activity must forward its activity
 * results to result(). destroy() drops a request whose activity is going away. If no recognizer
 * can be launched, a dictation fallback or a message is shown instead.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Speech-to-text input for text fields, with a device dictation fallback. */
public final class VoiceInput {
    static final int REQUEST = 22358;
    /**
     * Only one request can be pending, so a new start() replaces the earlier one.
     */
    static WeakReference<EditText> pending = new WeakReference<>(null);
    static WeakReference<Activity> owner = new WeakReference<>(null);

    public static void start(Activity a, EditText target, int language) {
        if (a == null || target == null || !target.isEnabled()) return;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // 0 selects Arabic, 2 selects German, and any other value selects US English.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language == 0 ? "ar" : language == 2 ? "de-DE" : "en-US");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to enter text");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        pending = new WeakReference<>(target);
        owner = new WeakReference<>(a);
        try { a.startActivityForResult(i, REQUEST); }
        catch (ActivityNotFoundException | SecurityException e) {
            // Clearing first ensures a later result cannot write into this field.
            clear();
            if (FireDictation.device()) FireDictation.show(a, target);
            else DialogStyle.message(a, "Voice input unavailable",
                "This device has no compatible speech-input service. You can continue with the keyboard.");
        }
    }

    static void clear() { pending.clear(); owner.clear(); }

    public static boolean result(Activity a, int request, int result, Intent data) {
        if (request != REQUEST) return false;
        EditText t = pending.get();
        Activity original = owner.get();
        clear();
        // A result delivered to any other activity is consumed but not applied.
        if (a != original) return true;
        if (t != null && t.isAttachedToWindow()) {
            if (result == Activity.RESULT_OK && data != null) {
                ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (values != null && !values.isEmpty()) {
                    String spoken = values.get(0);
                    // A missing selection (negative) is clamped to 0, and min/max handles a
                    // reversed range; for example, a selection from 5 to 2 replaces characters 2
                    // to 5.
                    int start = Math.max(0, t.getSelectionStart()), end = Math.max(0, t.getSelectionEnd());
                    t.getText().replace(Math.min(start, end), Math.max(start, end), spoken);
                }
            }
            // Focus returns to the field even when recognition was cancelled or returned nothing.
            t.requestFocus();
        }
        return true;
    }

    /** Drops a pending request owned by the given activity. */
    public static void destroy(Activity a) { if (owner.get() == a) clear(); }
}
