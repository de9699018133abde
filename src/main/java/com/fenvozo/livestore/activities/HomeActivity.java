package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The hub every screen returns to, and the screen a connect hands over to.
 */
public class HomeActivity extends AppCompatActivity {
    /** Set by screens that leave an overlay behind, so Home clears it when it comes back. */
    public static boolean clearOverlayOnResume;
    /** True while Home reloads the active playlist behind its loading card. */
    public static boolean reloading;
}
