package com.cytevan.supreme;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class PlaylistScreenHelper$LangTouch implements View.OnTouchListener {
    private static long lastMs=0;
    final Activity a;

    PlaylistScreenHelper$LangTouch(Activity a) { this.a = a; }

    /**
     * Up events pass through. Another event within 800 ms of lastMs toggles the language and is
     * consumed. lastMs is static and shared by all instances.
     */
    public boolean onTouch(View v,MotionEvent e){ if(e==null||e.getAction()==MotionEvent.ACTION_UP) return false; long now=SystemClock.uptimeMillis(); if(now-lastMs<800){lastMs=now;if(a!=null){Log.e("PlaylistLang","touch");PlaylistScreenHelper.openLanguage(a);return true;}} return false; }
}
