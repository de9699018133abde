/*
 * Routes the three outcomes of a NetworkTask M3U load back to the activity: a completed list goes
 * to handleM3uItems, a network-unavailable error to handleM3uNetworkUnavailable, and any other
 * exception to a handler picked by classId. Every outcome is ignored when PlaylistGuard.accept
 * rejects this callback for its activity.
 */
package com.fenvozo.livestore.apps;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import com.fenvozo.livestore.net.NetworkTask;
import com.cytevan.supreme.PlaylistGuard;

import java.util.List;

// This class is intentionally a delegate for several unrelated lambda call sites.
@SuppressWarnings({"ClassCanBeRecord", "unused"})
public final class M3uLoadCallback implements NetworkTask.OnExceptionListener, NetworkTask.OnCompleteListener, NetworkTask.OnNetworkUnavailableListener {
    public final int classId;
    public final BaseActivity activity;

    public M3uLoadCallback(BaseActivity baseActivity, int classId) {
        this.classId = classId;
        this.activity = baseActivity;
        // A null activity fails instanceof and is not tagged.
        if (baseActivity instanceof Activity) {
            PlaylistGuard.tag(this, baseActivity);
        }
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnCompleteListener
    public final void onComplete(Object result) {
        if (!PlaylistGuard.accept(this, this.activity)) {
            return;
        }
        // classId is not consulted here, so every load kind ends in handleM3uItems; the result is
        // cast to List unchecked.
        this.activity.handleM3uItems((List) result);
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnExceptionListener
    public final void onException(Exception exc) {
        if (!PlaylistGuard.accept(this, this.activity)) {
            return;
        }
        // 0 goes to the generic handler, 1 to channels and 3 to episodes; 2 and any unlisted
        // value, such as 7 or -1, go to movies. Java matches labels, not position, so default
        // sitting before case 3 does not catch 3.
        switch (this.classId) {
            case 0:
                this.activity.handleM3uGenericError(exc);
                break;
            case 1:
                this.activity.onChannelFetchError(exc);
                break;
            case 2:
            default:
                this.activity.onMovieFetchError(exc);
                break;
            case 3:
                this.activity.onEpisodeFetchError(exc);
                break;
        }
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnNetworkUnavailableListener
    public final void onNetworkException(NetworkErrorException networkErrorException) {
        if (!PlaylistGuard.accept(this, this.activity)) {
            return;
        }
        this.activity.handleM3uNetworkUnavailable(networkErrorException);
    }
}
