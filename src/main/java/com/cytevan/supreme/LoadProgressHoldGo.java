/*
 * Delayed step that ends the quick-reconnect card. It hides the card and, when ok is set, opens
 * Home through NavGate and finishes the current activity.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Intent;

import com.fenvozo.livestore.activities.HomeActivity;

class LoadProgressHoldGo implements Runnable {
    final Activity act;
    final boolean ok;
    LoadProgressHoldGo(Activity a, boolean o) { act = a; ok = o; }
    @Override public void run() {
        android.util.Log.e("LoadProgress", "HoldGo RUN");
        // A null or finishing activity makes the run a no-op, so the card is not hidden here.
        if (act == null || act.isFinishing()) return;
        LoadProgress.forceHide(act);
        if (ok) {
            android.util.Log.e("LoadProgress", "HoldGo START Home");
            NavGate.allowHome();
            Intent it = new Intent(act, HomeActivity.class);
            NavGate.putHomeOk(it);
            // With CLEAR_TOP and SINGLE_TOP, an existing Home in the task is reused and the
            // activities above it are cleared.
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(it);
            act.finish();
        }
    }
}
