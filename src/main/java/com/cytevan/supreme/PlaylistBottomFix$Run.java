package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;

class PlaylistBottomFix$Run implements Runnable {
    final Activity a;

    PlaylistBottomFix$Run(Activity a) { this.a = a; }

    /**
     * A late delayed run may find the activity gone; failures are logged and swallowed so they
     * never reach the main looper.
     */
    public void run() { try { PlaylistBottomFix.fix(a); } catch (Throwable t) { Log.e("PlaylistLang", "BottomFix fail", t); } }
}
