package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;

class PlaylistScreenHelper$AddClick implements View.OnClickListener {
    final Activity a;

    PlaylistScreenHelper$AddClick(Activity a) { this.a = a; }

    /**
     * Passes the activity through; openAdd itself returns on null.
     */
    public void onClick(View v) { PlaylistScreenHelper.openAdd(a); }
}
