/*
 * Delayed end of a hold: hides the card in the given activity, then runs the continuation, if any.
 */
package com.cytevan.supreme;

import android.app.Activity;

class LoadProgressHoldHide implements Runnable {
    final Activity act; final Runnable next;
    LoadProgressHoldHide(Activity a, Runnable n) { act = a; next = n; }
    @Override public void run() { LoadProgress.forceHide(act); if (next != null) next.run(); }
}
