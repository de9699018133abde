package com.cytevan.supreme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * The VPN screen. The VPN itself is the device's, so this hands over to the system VPN settings
 * and closes; Back from there returns to the screen that opened it.
 */
public class VpnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException e) {
            // Some TV builds have no VPN settings page.
            Toast.makeText(this, ThemeKit.arabic(this) ? "إعدادات VPN غير متوفرة على هذا الجهاز"
                    : "VPN settings are not available on this device", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
