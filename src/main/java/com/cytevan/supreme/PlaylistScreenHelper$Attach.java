package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;

class PlaylistScreenHelper$Attach implements Runnable {
    final Activity a;

    PlaylistScreenHelper$Attach(Activity a) { this.a = a; }

    /**
     * Logs and swallows any failure so a late delayed run cannot crash the main looper.
     */
    public void run() { try { Log.e("PlaylistLang", "Attach.run"); PlaylistScreenHelper.attachNow(a); } catch (Throwable t) { Log.e("PlaylistLang", "Attach fail", t); } }
}
