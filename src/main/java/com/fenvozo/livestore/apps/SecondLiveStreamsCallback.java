/*
 * Handles the Retrofit response of the fallback live-channel source. Any non-null body, even an
 * empty one, replaces every stored EPGChannel row before saved names, favourites and locks are
 * reapplied; a null body leaves the stored rows as they were. Saved order is applied and the chain
 * moves to getSecondVodStreams in both cases unless is_stop is set. error_count is shared with the
 * first source, so retries left here depend on how that source ended.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.helper.LiveChannelEditSync;
import com.fenvozo.livestore.helper.LiveChannelOrderSync;
import com.fenvozo.livestore.models.EPGChannel;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SecondLiveStreamsCallback implements Callback<List<EPGChannel>> {

    private final BaseActivity baseActivity;
    private final List<String> liveFavorites;
    private final List<String> lockChannels;

    public SecondLiveStreamsCallback(BaseActivity baseActivity, List<String> liveFavorites, List<String> lockChannels) {
        this.baseActivity = baseActivity;
        this.liveFavorites = liveFavorites;
        this.lockChannels = lockChannels;
        PlaylistGuard.tag(this, baseActivity);
    }

    private static void replaceChannels(Response<List<EPGChannel>> response, Realm realm) {
        realm.where(EPGChannel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(response.body());
    }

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
            // Unlike the first source, no LoadProgress count is reported here.
            PlaylistUpdateTracker.record(0, response.body());
            baseActivity.error_count = 0;
            // An empty list deletes every stored channel and inserts none.
            baseActivity.realm.executeTransaction(r -> replaceChannels(response, r));

            LiveChannelEditSync.applySavedNames(baseActivity);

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
        }
        // Runs even when the body is null, on whatever rows are already stored.
        LiveChannelOrderSync.applySavedOrder(baseActivity);
        if (!baseActivity.is_stop) {
            baseActivity.getSecondVodStreams();
        }
    }

    @Override
    public void onFailure(@NonNull Call<List<EPGChannel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (!baseActivity.is_stop) {
            // Retries this source while error_count is below 2, then moves on to
            // getSecondVodStreams without updating the live channels.
            if (baseActivity.error_count < 2) {
                // If the first source fell back after three failures, error_count is already 2, so
                // the first failure here goes straight to getSecondVodStreams with no retry.
                baseActivity.error_count++;
                baseActivity.getSecondLiveStreams();
            } else {
                baseActivity.getSecondVodStreams();
            }
        }
    }
}
