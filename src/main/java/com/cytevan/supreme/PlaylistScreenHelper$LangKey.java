package com.cytevan.supreme;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

class PlaylistScreenHelper$LangKey implements View.OnKeyListener {
    final Activity a;

    PlaylistScreenHelper$LangKey(Activity a) { this.a = a; }

    public boolean onKey(View v, int k, KeyEvent e) {
        // Only the key-down of D-pad center or Enter toggles. Key-up is not consumed, so it
        // reaches other handlers.
        if (e == null || e.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (k != KeyEvent.KEYCODE_DPAD_CENTER && k != KeyEvent.KEYCODE_ENTER) return false;
        if (a != null) { PlaylistScreenHelper.openLanguage(a); return true; }
        return false;
    }
}
