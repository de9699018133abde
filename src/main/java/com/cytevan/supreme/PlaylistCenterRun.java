/*
 * Moves the playlist container sideways so its children, from the first child's left edge to the
 * last child's right edge, sit centred in the container's width. The shift is a translationX, so
 * layout is unchanged. Offsets under 4 pixels are skipped; e.g. children spanning 100 to 500 in an
 * 800-wide view give centre 300, panel centre 400, dtx 100.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

class PlaylistCenterRun implements Runnable {
   final Activity activity;

   PlaylistCenterRun(Activity activity) {
        this.activity = activity;
   }

    @Override
    public void run() {
        if (activity == null) return;
        View rv = activity.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
        if (rv == null || !(rv instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) rv;
        int n = vg.getChildCount();
        android.util.Log.e("PlaylistLang", "center kids=" + n);
        if (n < 1) return;
        View first = vg.getChildAt(0);
        View last = vg.getChildAt(n - 1);
        if (first == null || last == null) return;
        int left = first.getLeft();
        int right = last.getRight();
        int center = (left + right) / 2;
        int panelCenter = vg.getWidth() / 2;
        int dtx = panelCenter - center;
        android.util.Log.e("PlaylistLang",
                "center dtx=" + dtx + " L=" + left + " R=" + right);
        if (Math.abs(dtx) < 4) return;
        vg.setTranslationX(dtx);
    }
}
