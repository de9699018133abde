/*
 * Handles the Retrofit response of the first live-channel source and drives the load chain through
 * shared activity state. A non-empty body replaces every stored EPGChannel row, then saved names,
 * favourite flags, lock flags and saved order are applied in that order before moving on to
 * getVodStreams. An empty or null body, or failures past the retry limit, switch to
 * getSecondLiveStreams instead. error_count and is_stop live on the activity, so they are shared
 * with the other load callbacks.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.helper.LiveChannelEditSync;
import com.fenvozo.livestore.helper.LiveChannelOrderSync;
import com.fenvozo.livestore.models.EPGChannel;
import com.cytevan.supreme.LoadProgress;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LiveStreamsCallback implements Callback<List<EPGChannel>> {

    private final BaseActivity baseActivity;
    private final List<String> liveFavorites;
    private final List<String> lockChannels;

    public LiveStreamsCallback(BaseActivity baseActivity, List<String> liveFavorites, List<String> lockChannels) {
        this.baseActivity = baseActivity;
        this.liveFavorites = liveFavorites;
        this.lockChannels = lockChannels;
        PlaylistGuard.tag(this, baseActivity);
    }

    /**
     * Runs inside one executeTransaction, so the delete of all rows and the insert of the new list
     * commit together.
     */
    private static void replaceChannels(Response<List<EPGChannel>> response, Realm realm) {
        realm.where(EPGChannel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(response.body());
    }

    /**
     * Matches the exact name and marks only the first hit; a name with no stored channel changes
     * nothing.
     */
    private static void markChannelFavorite(String name, Realm realm) {
        EPGChannel channel = realm.where(EPGChannel.class)
                .equalTo("name", name)
                .findFirst();
        if (channel != null) channel.setIs_favorite(true);
    }

    private static void markChannelLocked(String name, Realm realm) {
        EPGChannel channel = realm.where(EPGChannel.class)
                .equalTo("name", name)
                .findFirst();
        if (channel != null) channel.setIs_locked(true);
    }

    @Override
    public void onResponse(@NonNull Call<List<EPGChannel>> call, @NonNull Response<List<EPGChannel>> response) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (response.body() != null) {
            // Resetting here gives any later request in the chain its full retries again.
            baseActivity.error_count = 0;
            int liveSize = response.body().size();
            // Reported before the size check, so a count of 0 is also passed on.
            LoadProgress.setLive(liveSize);
            // Recorded under the same first argument, 0, that the second live source uses, and
            // before the empty check.
            PlaylistUpdateTracker.record(0, response.body());
            // An empty list keeps the stored channels and tries the second source, unless stopped.
            if (liveSize > 0) {
                baseActivity.realm.executeTransaction(r -> replaceChannels(response, r));

                LiveChannelEditSync.applySavedNames(baseActivity);

                // Each name commits its own transaction, so three favourites mean three separate
                // commits.
                if (liveFavorites.size() > 0) {
                    for (String name : liveFavorites) {
                        baseActivity.realm.executeTransaction(r -> markChannelFavorite(name, r));
                    }
                }

                if (lockChannels.size() > 0) {
                    for (String name : lockChannels) {
                        baseActivity.realm.executeTransaction(r -> markChannelLocked(name, r));
                    }
                }

                // Applied last, after the favourite and lock passes.
                LiveChannelOrderSync.applySavedOrder(baseActivity);

                if (!baseActivity.is_stop) {
                    baseActivity.getVodStreams();
                }
            } else if (!baseActivity.is_stop) {
                // An empty list leaves the stored channels untouched and tries the second source.
                baseActivity.getSecondLiveStreams();
            }
        } else {
            // A null body, such as from an error status, skips the retry path and leaves
            // error_count unchanged.
            if (!baseActivity.is_stop) {
                baseActivity.getSecondLiveStreams();
            }
        }
    }

    @Override
    public void onFailure(@NonNull Call<List<EPGChannel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (!baseActivity.is_stop) {
            // Retries this source while error_count is below 2, then falls back to the second
            // live source.
            if (baseActivity.error_count < 2) {
                // Trace: first failure 0 becomes 1 and retries, second 1 becomes 2 and retries,
                // third sees 2 and falls back, giving three attempts in all.
                baseActivity.error_count++;
                baseActivity.getLiveStreams();
            } else {
                baseActivity.getSecondLiveStreams();
            }
        }
    }
}
