package com.cytevan.supreme;

import android.app.Activity;

import com.fenvozo.livestore.dlgfragment.LanguageDlgFragment;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.LanguageModel;

import java.util.List;

class PlaylistScreenHelper$LangPick implements LanguageDlgFragment.ItemPositionListener {
    final Activity a;

    PlaylistScreenHelper$LangPick(Activity a) { this.a = a; }

    /**
     * p indexes the app info's language list after LocalLanguages.attach runs. A missing app info,
     * an out-of-range index or a null code leaves the setting unchanged and skips recreate.
     */
    public void onItemPosition(int p){ if(a==null) return; try{ PreferenceHelper pf=new PreferenceHelper(a); AppInfoModel app=pf.getSharedPreferenceAppInfo(); if(app==null) return; LocalLanguages.attach(app); List<LanguageModel> list=app.getLanguageModels(); if(list==null||p<0||p>=list.size()) return; LanguageModel m=list.get(p); String code=m==null?null:m.getCode(); if(code==null) return; pf.setSharedPreferenceLanguageCode(code); a.recreate(); } catch(Throwable t){} }
}
