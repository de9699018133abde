package com.cytevan.supreme;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Wires the VPN button (btn_playlist_vpn) of the host screen to VpnActivity. Called on every
 * window attach of a LoadProgressGate, so it only acts on a button that has no click listener yet:
 * a screen that wires its own button keeps it.
 */
public class PlaylistVpnHelper {

    public static void attach(final Activity activity) {
        if (activity == null || activity instanceof VpnActivity) return;
        View vpn = activity.findViewById(com.cytevan.migrationlab.R.id.btn_playlist_vpn);
        if (vpn == null || vpn.hasOnClickListeners()) return;
        vpn.setFocusable(true);
        vpn.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(activity, VpnActivity.class));
            } catch (Exception e) {
                Toast.makeText(activity, "Unable to open VPN", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
