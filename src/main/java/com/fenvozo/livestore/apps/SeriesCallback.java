/*
 * Handles the reply to the series-list request. It reports the list size to LoadProgress, replaces
 * every stored SeriesModel row with the new list, then marks favorites and restores season and
 * episode positions by name. After any response it calls doNextTask(true). After failures have
 * used up the shared error_count it calls doNextTask(false). Both happen only while the activity
 * is not stopped, and error_count is never reset here on success.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.cytevan.supreme.LoadProgress;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SeriesCallback implements Callback<List<SeriesModel>> {

    /*
    SeriesCallback
    Lưu danh sách Series vào RealM
    Đánh dấu mục yêu thích và tập đang xem dở
    Chuyển sang bước tiếp theo khi tải series xong
    */
    private final BaseActivity baseActivity;
    /**
     * Raw list, read as String series names to flag as favorite.
     */
    private final List seriesFavorites;
    /**
     * Raw list, read as ResumeSeriesModel entries holding the season and episode positions to
     * restore.
     */
    private final List seriesRecent;

    SeriesCallback(BaseActivity baseActivity, List seriesFavorites, List seriesRecent) {
        this.baseActivity = baseActivity;
        this.seriesFavorites = seriesFavorites;
        this.seriesRecent = seriesRecent;
        PlaylistGuard.tag(this, this.baseActivity);
    }

    @Override
    public void onResponse(@NonNull Call<List<SeriesModel>> call, @NonNull Response<List<SeriesModel>> response) {
        // A rejected callback writes nothing and does not advance the chain.
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (response.body() != null) {
            // save to realm
            LoadProgress.setSeries(response.body().size());
            // Passes key 2 here, where the movie callbacks pass 1.
            PlaylistUpdateTracker.record(2, response.body());
            // This synchronous transaction completes before the name lookups below, so they only
            // see the newly inserted rows.
            baseActivity.realm.executeTransaction(r -> {
                r.where(SeriesModel.class).findAll().deleteAllFromRealm();
                r.insertOrUpdate(response.body());
            });

        if (seriesFavorites.size() > 0) {
            for (String name : (List<String>) seriesFavorites) {
                baseActivity.realm.executeTransaction(r -> {
                    SeriesModel series = r.where(SeriesModel.class).equalTo("name", name).findFirst();
                    if (series != null) series.setIs_favorite(true);
                });
            }
        }

        if (seriesRecent.size() > 0) {
            for (ResumeSeriesModel resume : (List<ResumeSeriesModel>) seriesRecent) {
                // Unlike the favorites loop, this queues an asynchronous transaction per entry.
                // These updates may therefore still be pending when doNextTask runs below.
                baseActivity.realm.executeTransactionAsync(r -> {
                    SeriesModel series = r.where(SeriesModel.class).equalTo("name", resume.getName()).findFirst();
                    if (series != null) {
                        series.setIs_recent(true);
                        series.setSeason_pos(resume.getSeason_pos());
                        series.setEpisode_pos(resume.getEpisode_pos());
                    }
                });
            }
        }
    }

        // For a null body, setSeries was not called above. In that case this reports 0 series
        // unless LoadProgress.seriesReady is already true.
        if (!LoadProgress.seriesReady) LoadProgress.setSeries(0);
        if (!baseActivity.is_stop)
            baseActivity.doNextTask(true);
    }

    @Override
    public void onFailure(@NonNull Call<List<SeriesModel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        // The if/else below is the whole body of this unbraced if. A stopped activity therefore
        // gets neither a retry nor a next task.
        if (!baseActivity.is_stop)
            if (baseActivity.error_count < 2) {
                baseActivity.error_count++;
                baseActivity.getSeriesStreams();
            } else {
                if (!LoadProgress.seriesReady) LoadProgress.setSeries(0);
                // Passes false here, where any delivered response passes true.
                baseActivity.doNextTask(false);

            }
    }
}
