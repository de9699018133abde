package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;

class PlaylistScreenHelper$UpdateClick implements View.OnClickListener {
    final Activity a;

    PlaylistScreenHelper$UpdateClick(Activity a) { this.a = a; }

    /**
     * Passes the activity through; openUpdate itself returns on null.
     */
    public void onClick(View v) { PlaylistScreenHelper.openUpdate(a); }
}
