/*
 * Handles the reply to the first movie-list request. It reports the list size to LoadProgress,
 * resets the shared error_count, replaces every stored MovieModel row, and reapplies favorite and
 * resume state by name. After any response it hands off to getSeriesStreams. A failure retries
 * getVodStreams while error_count is below 2 and otherwise also hands off to series, all only
 * while the activity is not stopped.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.ResumeModel;
import com.cytevan.supreme.LoadProgress;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VodCallback implements Callback<List<MovieModel>> {

    /*
    VodCallback
    Lưu danh sách VOD nhận từ server vào RealM
    Đánh dấu item yêu thích và phim đang xem dở
    Điều luồng sang load Series khi load phim xong
    */

    private final BaseActivity baseActivity;
    /**
     * Raw list, read as the String names of favorite movies.
     */
    private final List vodFavorites;
    /**
     * Raw list, read as ResumeModel entries restored onto movies of the same name.
     */
    private final List resumeModels;


    VodCallback(BaseActivity baseActivity, List vodFavorites, List resumeModels) {
        this.baseActivity = baseActivity;
        this.vodFavorites = vodFavorites;
        this.resumeModels = resumeModels;
        PlaylistGuard.tag(this, this.baseActivity);
    }

    @Override
    public void onResponse(@NonNull Call<List<MovieModel>> call, @NonNull Response<List<MovieModel>> response) {
        // A rejected callback neither saves nor advances the chain.
        if (!PlaylistGuard.accept(this, baseActivity)) return;

        if (response.body() != null) {
            // Called before the save, so LoadProgress already has the count even if the Realm work
            // below throws.
            LoadProgress.setMovies(response.body().size());
            PlaylistUpdateTracker.record(1, response.body());
            // save to realm
            baseActivity.error_count = 0;
            // The old rows are deleted and the new list inserted in one transaction, which
            // completes before the flag loops look rows up by name.
            baseActivity.realm.executeTransaction(r -> {
                // delete old data
                r.where(MovieModel.class).findAll().deleteAllFromRealm();

                //save new data
                r.insertOrUpdate(response.body());
            });


            if (vodFavorites.size() > 0) {
                for (String name : (List<String>) vodFavorites) {
                    baseActivity.realm.executeTransaction(r -> {
                        MovieModel movie = r.where(MovieModel.class).equalTo("name", name).findFirst();
                        if( movie != null) {
                            movie.setIs_favorite(true);
                        }
                    });
                }
            }

            if (resumeModels.size() > 0) {
                for (ResumeModel resume : (List<ResumeModel>) resumeModels) {
                    // Sets is_recent and copies pro, last position and tmdb id onto the first
                    // movie with that name. Entries with no matching movie are skipped.
                    baseActivity.realm.executeTransaction(r -> {
                        MovieModel movie = r.where(MovieModel.class).equalTo("name", resume.getName()).findFirst();
                        if( movie != null) {
                            movie.setIs_recent(true);
                            movie.setPro(resume.getPro());
                            movie.setTime(resume.getLast_position());
                            movie.setTmdb_id(resume.getTmdb_id());
                        }
                    });
                }
            }
        }
        // Also reached for a null body, without resetting error_count.
        if (!baseActivity.is_stop)
            baseActivity.getSeriesStreams();
    }

    @Override
    public void onFailure(@NonNull Call<List<MovieModel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (!baseActivity.is_stop) {
            // Trace from error_count 0: the first failure makes it 1 and retries, the second makes
            // it 2 and retries, and the third goes to series with the count still at 2.
            if (baseActivity.error_count < 2) {
                baseActivity.error_count++;
                baseActivity.getVodStreams();
            } else {
                baseActivity.getSeriesStreams();
            }
        }
    }
}
