package com.cytevan.supreme;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenvozo.livestore.helper.PreferenceHelper;

class PlaylistScreenHelper$LangSimple implements DialogInterface.OnClickListener {
    final Activity a;

    PlaylistScreenHelper$LangSimple(Activity a) { this.a = a; }

    /**
     * Choice 0 saves English and any other index saves Arabic. The activity is then recreated.
     */
    public void onClick(DialogInterface d,int w){ if(a==null) return; String code=(w==0)?"en":"ar"; try{ new PreferenceHelper(a).setSharedPreferenceLanguageCode(code); a.recreate(); } catch(Throwable t){} }
}
