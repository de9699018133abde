package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;
import android.view.View;

class PlaylistScreenHelper$LangClick implements View.OnClickListener {
    final Activity a;

    PlaylistScreenHelper$LangClick(Activity a) { this.a = a; }

    /**
     * With a null activity the click does nothing; otherwise it toggles the language.
     */
    public void onClick(View v) { if (a != null) { Log.e("PlaylistLang", "click"); PlaylistScreenHelper.openLanguage(a); } }
}
