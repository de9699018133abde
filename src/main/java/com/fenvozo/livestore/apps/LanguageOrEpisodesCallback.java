/*
 * Serves two roles with one pair of objects: as a language-picker listener it hands the list in
 * second and the chosen position to a SettingActivity, and as a network completion listener it
 * hands the Realm results in second and the fetched list to a BaseActivity. The casts fix the
 * types, so first and second must suit whichever listener is used.
 */
package com.fenvozo.livestore.apps;

import android.app.Activity;

import com.fenvozo.livestore.activities.SettingActivity;
import com.fenvozo.livestore.dlgfragment.LanguageDlgFragment;
import com.fenvozo.livestore.net.NetworkTask;
import com.cytevan.supreme.PlaylistGuard;

import io.realm.RealmResults;

import java.util.List;

// This class is intentionally a delegate for several unrelated lambda call sites.
@SuppressWarnings({"ClassCanBeRecord", "unused"})
public final class LanguageOrEpisodesCallback implements LanguageDlgFragment.ItemPositionListener, NetworkTask.OnCompleteListener {
    // No listener method reads classId; each forwards to one fixed target whatever its value.
    public final int classId;
    public final Object first;
    public final Object second;

    public LanguageOrEpisodesCallback(Object first, Object second, int classId) {
        this.classId = classId;
        this.first = first;
        this.second = second;
        // A null first fails instanceof and is not tagged.
        if (first instanceof Activity) {
            PlaylistGuard.tag(this, (Activity) first);
        }
    }

    // Unlike onComplete, this path makes no PlaylistGuard check; first must be a SettingActivity
    // and second a List.
    @Override // com.fenvozo.livestore.dlgfragment.LanguageDlgFragment.ItemPositionListener
    public final void onItemPosition(int position) {
        ((SettingActivity) this.first).onLanguagePicked((List) this.second, position);
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnCompleteListener
    public final void onComplete(Object result) {
        // first must be an Activity here, or the cast throws ClassCastException before the guard
        // is consulted.
        if (!PlaylistGuard.accept(this, (Activity) this.first)) {
            return;
        }
        ((BaseActivity) this.first).onEpisodesFetched((RealmResults) this.second, (List) result);
    }
}
