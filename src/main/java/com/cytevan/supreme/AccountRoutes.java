/*
 * Sends the user to the playlist startup screen: if already there, it only opens the add-playlist
 * dialog when asked; otherwise it launches that screen with CLEAR_TOP and an add flag, finishing
 * the caller unless adding.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Intent;

public final class AccountRoutes {
    public static void open(Activity activity, boolean addServer) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (activity instanceof StartupPlaylistActivity) {
            if (addServer) ((StartupPlaylistActivity) activity).showAddPlaylistDlgFragment(-1);
            return;
        }
        Intent intent = new Intent(activity, StartupPlaylistActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_add_playlist", addServer);
        activity.startActivity(intent);
        if (!addServer) activity.finish();
    }
}
