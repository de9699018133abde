package com.cytevan.supreme;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

class PlaylistScreenHelper$LangComboKey implements View.OnKeyListener {
    final PlaylistScreenHelper$LangKey lang; final PlaylistChromeKey chrome;

    PlaylistScreenHelper$LangComboKey(Activity a) { this.lang = new PlaylistScreenHelper$LangKey(a); this.chrome = new PlaylistChromeKey(a); }

    public boolean onKey(View v, int k, KeyEvent e) {
        // PlaylistChromeKey sees every key first. The language key only runs when it returns
        // false.
        if (chrome.onKey(v, k, e)) return true;
        return lang.onKey(v, k, e);
    }
}
