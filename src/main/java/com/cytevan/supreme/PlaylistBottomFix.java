package com.cytevan.supreme;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the bottom row of the playlist list on screen: when recycler_playlist reaches past the
 * bottom of the window's content area, the overlap is added to its bottom padding so the last row
 * can scroll fully into view. Runs many times per attach, so it starts again from the padding it
 * first saw each time.
 */
public class PlaylistBottomFix {

    public static void fix(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View list = activity.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
        View content = activity.findViewById(android.R.id.content);
        // Before the first layout pass there is nothing to measure; the delayed runs come back.
        if (!(list instanceof ViewGroup) || content == null || list.getHeight() == 0) return;
        Object saved = list.getTag(R.id.playlist_bottom_padding);
        int base = saved instanceof Integer ? (Integer) saved : list.getPaddingBottom();
        list.setTag(R.id.playlist_bottom_padding, base);
        int[] at = new int[2];
        int[] root = new int[2];
        list.getLocationInWindow(at);
        content.getLocationInWindow(root);
        int overflow = at[1] + list.getHeight() - (root[1] + content.getHeight());
        int bottom = base + Math.max(0, overflow);
        if (list.getPaddingBottom() != bottom) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), bottom);
        }
        // Focused cards grow slightly; they must not be cut at the padding edge.
        ((ViewGroup) list).setClipToPadding(false);
    }

    static class Run implements Runnable {
        final Activity a;

        Run(Activity a) { this.a = a; }

        /**
         * A late delayed run may find the activity gone; failures are logged and swallowed so they
         * never reach the main looper.
         */
        public void run() { try { PlaylistBottomFix.fix(a); } catch (Throwable t) { Log.e("PlaylistLang", "BottomFix fail", t); } }
    }
}
