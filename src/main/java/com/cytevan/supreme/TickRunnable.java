/*
 * Re-entry point for the overlay tick: each run makes LoadProgress repaint and re-post this same
 * instance.
 */
package com.cytevan.supreme;

/* Periodic tick of the progress overlay. */

class TickRunnable implements Runnable {
    @Override
    public void run() {
        LoadProgress.onTick();
    }
}
