/*
 * Forwards a NetworkTask completion to the activity's channel or movie handler, chosen by classId,
 * along with the Realm results and two lists captured at construction. The constructor tags this
 * callback with PlaylistGuard, and onComplete does nothing when PlaylistGuard.accept rejects it
 * for that same activity.
 */
package com.fenvozo.livestore.apps;

import android.app.Activity;

import com.fenvozo.livestore.net.NetworkTask;
import com.cytevan.supreme.PlaylistGuard;

import io.realm.RealmResults;

import java.util.List;

// This class is intentionally a delegate for several unrelated lambda call sites.
@SuppressWarnings({"ClassCanBeRecord", "unused"})
public final class ChannelsOrMoviesCallback implements NetworkTask.OnCompleteListener {
    public final int classId;
    public final BaseActivity activity;
    public final RealmResults results;
    public final List firstList;
    public final List secondList;

    public ChannelsOrMoviesCallback(BaseActivity baseActivity, RealmResults realmResults, List firstList, List secondList, int classId) {
        this.classId = classId;
        this.activity = baseActivity;
        this.results = realmResults;
        this.firstList = firstList;
        this.secondList = secondList;
        // A null activity fails this instanceof test, so it is never tagged.
        if (baseActivity instanceof Activity) {
            PlaylistGuard.tag(this, baseActivity);
        }
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnCompleteListener
    public final void onComplete(Object result) {
        if (!PlaylistGuard.accept(this, this.activity)) {
            return;
        }
        // Only classId 0 reaches onChannelsFetched; any other value, such as 1 or -3, reaches
        // onMoviesFetched. The result is cast to List unchecked, so a non-list result throws
        // ClassCastException.
        switch (this.classId) {
            case 0:
                this.activity.onChannelsFetched(this.results, this.firstList, this.secondList, (List) result);
                break;
            default:
                this.activity.onMoviesFetched(this.results, this.firstList, this.secondList, (List) result);
                break;
        }
    }
}
