/*
 * Handles the reply to the second movie-list request. A non-null list replaces every stored
 * MovieModel row in the activity's Realm, then favorite flags and resume state are copied onto the
 * new rows by name. After any response, even a null body, the chain moves on to
 * getSecondSeriesStreams while the activity is not stopped. Failures retry the same request
 * through the error_count shared on the activity before moving on to series.
 */
package com.fenvozo.livestore.apps;

import androidx.annotation.NonNull;

import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.ResumeModel;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SecondVodCallback implements Callback<List<MovieModel>> {

    private final BaseActivity baseActivity;
    /**
     * Raw list, read as the String names of favorite movies and matched by exact name.
     */
    private final List vodFavorites;
    /**
     * Raw list, read as ResumeModel entries whose pro value, last position and tmdb id are
     * restored onto matching movies.
     */
    private final List resumeModels;

    SecondVodCallback(BaseActivity baseActivity, List vodFavorites, List resumeModels) {
        this.baseActivity = baseActivity;
        this.vodFavorites = vodFavorites;
        this.resumeModels = resumeModels;
        PlaylistGuard.tag(this, this.baseActivity);
    }

    @Override
    public void onResponse(@NonNull Call<List<MovieModel>> call, @NonNull Response<List<MovieModel>> response) {
        // When PlaylistGuard.accept rejects this callback for the activity, nothing is written to
        // Realm and the chain does not advance.
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (response.body() != null) {
            PlaylistUpdateTracker.record(1, response.body());
            // save to realm
            baseActivity.error_count = 0;
            // Delete and insert share one transaction, so the table is never left empty between
            // them. It finishes before the name lookups below, so those lookups find the new rows.
            baseActivity.realm.executeTransaction(r -> {
                // delete old data
                r.where(MovieModel.class).findAll().deleteAllFromRealm();

                //save new data
                r.insertOrUpdate(response.body());
            });


            if (vodFavorites.size() > 0) {
                // Each name gets its own transaction. findFirst marks only the first row with that
                // name, and a name with no row is skipped.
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
        // Also reached for a null body, and then error_count is left unchanged.
        if (!baseActivity.is_stop)
            baseActivity.getSecondSeriesStreams();

    }

    @Override
    public void onFailure(@NonNull Call<List<MovieModel>> call, @NonNull Throwable t) {
        if (!PlaylistGuard.accept(this, baseActivity)) return;
        if (!baseActivity.is_stop) {
            // error_count is shared with the other loaders on baseActivity. After two retries,
            // the third failure skips to series.
            if (baseActivity.error_count < 2) {
                baseActivity.error_count++;
                baseActivity.getSecondVodStreams();
            } else {
                // This branch leaves error_count at 2 for whatever request getSecondSeriesStreams
                // starts next.
                baseActivity.getSecondSeriesStreams();
            }
        }
    }
}
