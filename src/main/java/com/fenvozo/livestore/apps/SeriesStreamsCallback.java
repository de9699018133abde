/*
 * Feeds the series result into the load chain and then calls doNextTask, passing true after any
 * response, even a null body, and false once failures run out. Favourite flags are set in one
 * synchronous transaction per name, while recent flags with saved season and episode positions go
 * through asynchronous transactions that can commit after doNextTask(true) has run. Failures retry
 * through getSecondSeriesStreams rather than this request, and error_count is not reset on success
 * here.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Replaces the stored series with the response, then reapplies favourite and recent flags by name.
 * Responses of a cancelled or replaced load are dropped through PlaylistGuard.
 */
class SeriesStreamsCallback implements Callback<List<SeriesModel>> {

    private final BaseActivity baseActivity;
    private final List<String> seriesFavorites;
    private final List<ResumeSeriesModel> seriesRecent;

    public SeriesStreamsCallback(BaseActivity baseActivity, List<String> seriesFavorites, List<ResumeSeriesModel> seriesRecent) {
        this.baseActivity = baseActivity;
        this.seriesFavorites = seriesFavorites;
        this.seriesRecent = seriesRecent;
        PlaylistGuard.tag(this, baseActivity);
    }

    private static void replaceSeries(Response<List<SeriesModel>> response, Realm realm) {
        realm.where(SeriesModel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(response.body());
    }

    private static void markSeriesFavorite(String name, Realm realm) {
        SeriesModel series = realm.where(SeriesModel.class)
                .equalTo("name", name)
                .findFirst();
        if (series != null) series.setIs_favorite(true);
    }

    /**
     * Copies the saved season and episode positions onto the first series with the same name; no
     * match changes nothing.
     */
    private static void markSeriesRecent(ResumeSeriesModel resumeSeriesModel, Realm bgRealm) {
        SeriesModel series = bgRealm.where(SeriesModel.class)
                .equalTo("name", resumeSeriesModel.getName())
                .findFirst();
        if (series != null){
            series.setIs_recent(true);
            series.setSeason_pos(resumeSeriesModel.getSeason_pos());
            series.setEpisode_pos(resumeSeriesModel.getEpisode_pos());
        }
    }

    @Override
    public void onResponse(@NonNull Call<List<SeriesModel>> call, @NonNull Response<List<SeriesModel>> response) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (response.body() != null) {
            // Recorded with first argument 2, distinct from the 0 used by both live sources.
            PlaylistUpdateTracker.record(2, response.body());
            baseActivity.realm.executeTransaction(r -> replaceSeries(response, r));

            if (seriesFavorites.size() > 0){
                for (String name : seriesFavorites){
                    baseActivity.realm.executeTransaction(r -> markSeriesFavorite(name, r));
                }
            }

            if (seriesRecent.size() > 0){
                for(ResumeSeriesModel resumeSeriesModel : seriesRecent){
                    // executeTransactionAsync returns at once, so the loop queues one background
                    // write per entry without waiting.
                    baseActivity.realm.executeTransactionAsync(bgRealm -> markSeriesRecent(resumeSeriesModel, bgRealm));
                }
            }

        }
        // Reached for a null body too, so true does not mean stored series changed.
        if (!baseActivity.is_stop) {
            baseActivity.doNextTask(true);
        }
    }

    @Override
    public void onFailure(@NonNull Call<List<SeriesModel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (!baseActivity.is_stop) {
            // Retries through getSecondSeriesStreams while error_count is below 2, then moves on
            // with doNextTask(false).
            if (baseActivity.error_count < 2){
                // error_count is shared with earlier steps; if it already stands at 2, the first
                // failure here goes straight to doNextTask(false).
                baseActivity.error_count++;
                baseActivity.getSecondSeriesStreams();
                // Without this return, doNextTask(false) would also run after starting a retry.
                return;
            }
            baseActivity.doNextTask(false);
        }
    }
}
