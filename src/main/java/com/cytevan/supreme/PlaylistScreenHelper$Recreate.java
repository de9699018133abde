package com.cytevan.supreme;

import android.app.Activity;

class PlaylistScreenHelper$Recreate implements Runnable {
    final Activity a;

    PlaylistScreenHelper$Recreate(Activity a) { this.a = a; }

    /**
     * This may run after posting, so it skips an activity that is already finishing.
     */
    public void run() { if (a != null && !a.isFinishing()) a.recreate(); }
}
