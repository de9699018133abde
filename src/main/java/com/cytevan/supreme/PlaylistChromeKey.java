/*
 * Moves D-pad focus between the top button strip and the playlist grid, acting only on key-down
 * events. Down from a strip button, or up from the category guide or status group, goes to
 * focusPlaylistStatic. Up from inside the playlist moves focus to the language button instead.
 * focusPlaylistStatic selects a grid position before focusing, and falls back to the category
 * guide when the playlist cannot take focus.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.fenvozo.livestore.view.LiveVerticalGridView;

/**
 * D-Pad bawah → fokus ke playlist kategori.
 */
public class PlaylistChromeKey implements View.OnKeyListener {

    private final Activity activity;

    public PlaylistChromeKey(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key-up and other actions return false so the event stays unhandled here; only the down
        // press moves focus.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return focusPlaylistStatic(activity);
        }
        return false;
    }

    /**
     * Menangani DPAD bawah/atas di level activity antara tombol strip atas dan panel playlist.
     */
    public static boolean handleActivityKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int keyCode = event.getKeyCode();

        // Down is only taken when one of the three strip buttons holds focus; otherwise false
        // leaves the event unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (viewHasFocus(activity, com.cytevan.migrationlab.R.id.btn_playlist_lang)
                    || viewHasFocus(activity, com.cytevan.migrationlab.R.id.btn_playlist_vpn)
                    || viewHasFocus(activity, com.fenvozo.livestore.R.id.btn_cp_preview_playlist_toggle)) {
                return focusPlaylistStatic(activity);
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (viewHasFocus(activity, com.fenvozo.livestore.R.id.category_guide_recycler)
                    || viewHasFocus(activity, com.fenvozo.livestore.R.id.mfStatusGroup)) {
                return focusPlaylistStatic(activity);
            }
            // Fokus sudah di playlist: pindahkan ke tombol bahasa.
            if (viewHasFocus(activity, com.fenvozo.livestore.R.id.recycler_playlist)) {
                View lang = activity.findViewById(com.cytevan.migrationlab.R.id.btn_playlist_lang);
                if (lang != null) {
                    lang.setFocusable(true);
                    lang.bringToFront();
                    return lang.requestFocus();
                }
            }
            return false;
        }

        return false;
    }

    private static boolean viewHasFocus(Activity activity, int id) {
        if (activity == null) return false;
        View v = activity.findViewById(id);
        if (v == null) return false;
        // A view counts as focused when it or any descendant holds focus, so a focused item inside
        // a grid matches the grid's id.
        return v.hasFocus() || v.isFocused() || v.findFocus() != null;
    }

    public static boolean focusPlaylistStatic(Activity activity) {
        if (activity == null) return false;
        View recycler = activity.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
        if (recycler != null) {
            recycler.setFocusable(true);
            boolean requested = recycler.requestFocus();
            if (recycler instanceof LiveVerticalGridView) {
                LiveVerticalGridView gv = (LiveVerticalGridView) recycler;
                int pos = gv.getSelectedPosition();
                if (pos == -1) {
                    // With no selection, use lastSelectedPosition when non-negative, else position 0.
                    pos = gv.lastSelectedPosition >= 0 ? gv.lastSelectedPosition : 0;
                }
                // Pastikan posisi terpilih lalu fokus ulang grid
                gv.setSelectedPosition(pos);
                // movePlaylist gets the same position, then the grid is asked for focus again and
                // that result replaces the first request.
                gv.movePlaylist(pos);
                requested = gv.requestFocus();
            }
            // If no request succeeded, or the playlist view is absent, the category guide is
            // tried; false only when it too is missing or refuses focus.
            if (requested) return true;
        }
        View alt = activity.findViewById(com.fenvozo.livestore.R.id.category_guide_recycler);
        if (alt != null) {
            return alt.requestFocus();
        }
        return false;
    }
}
