package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Stand-in for the device's own dictation on Fire TV, which has no speech recognizer that
 * RecognizerIntent can reach: its dictation is the microphone of the system keyboard. This
 * stand-in only tells such a device apart and hands the field to that keyboard.
 */
final class FireDictation {
    private FireDictation() { }

    static boolean device() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static void show(Activity a, EditText target) {
        target.requestFocus();
        InputMethodManager input = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }
}
