package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Home gate: unless home was allowed, activities are sent back to the login screen.
 */
public class NavGate {
    /**
     * Process-wide and not persisted, so it reads false again after the process restarts.
     */
    private static boolean homeAllowed;

    public static void allowHome() {
        homeAllowed = true;
    }

    public static void markSplashBounce() {
        // Same effect on the gate as openLogin, without opening a screen.
        homeAllowed = false;
    }

    public static void putHomeOk(Intent intent) {
        allowHome();
        if (intent != null) {
            intent.putExtra("nav_home", true);
        }
    }

    /**
     * Sends the activity back to login unless home was allowed.
     *
     * @return true if redirect was started
     */
    public static boolean bounceHomeIfNeeded(Activity activity) {
        // A null activity is never redirected.
        if (homeAllowed) return false;
        if (activity == null) return false;
        openLogin(activity);
        activity.finish();
        return true;
    }

    public static void openLogin(Context context) {
        // Cleared even when there is no context to open login with.
        homeAllowed = false;
        if (context == null) return;
        try {
            Intent intent = new Intent(context, StartupPlaylistActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing login instance and drops the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
