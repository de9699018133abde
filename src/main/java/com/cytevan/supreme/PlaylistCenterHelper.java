package com.cytevan.supreme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Memusatkan blok tab playlist secara horizontal di dalam panelnya;
 * dijalankan berulang agar measure/layout selesai.
 */
public class PlaylistCenterHelper {

    public static void center(final Activity activity) {
        if (activity == null) return;
        Log.e("PlaylistLang", "center schedule");
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new PlaylistCenterRun(activity);
        // Runs now, then again after 300 ms and 1500 ms, so a layout pass that finishes later
        // still gets centered.
        h.post(r);
        h.postDelayed(r, 300);
        h.postDelayed(r, 1500);
    }
}
