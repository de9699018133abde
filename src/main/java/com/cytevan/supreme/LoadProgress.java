/*
 * Drives one app-wide loading card through static state. attach or attachReload binds the current
 * Activity's views and starts a main-looper tick. setLive, setMovies and setSeries then advance
 * the stage and counts, and each tick eases the painted percentage toward the stage target.
 * holdThen waits until series has been received, then schedules a delayed hide and continuation.
 * tryQuickReconnect instead fills the card from database counts and schedules a move to Home.
 * Because everything is static, only one card is tracked at a time, and the views are touched
 * directly, so calls are expected on the main thread.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.cytevan.migrationlab.R;

import io.realm.Realm;

/**
 * In-app loader overlay: a percentage bar plus Live/Movies/Series counters
 * shown on the {@code load_progress_card} view of the current Activity.
 *
 * <h3>Tie-in points:</h3>
 * <ul>
 *   <li>{@link #attach(Activity)} — shows the card and resets the counters.</li>
 *   <li>{@link #attachReload(Activity)} — same, but also shows "+n new"
 *       labels relative to what is in the database right now.</li>
 *   <li>{@link #setStage(int)} — 2 live, 3 movies, 4 series, 5 done.</li>
 *   <li>{@link #setLive}/{@link #setMovies}/{@link #setSeries} — the loaded
 *       counts of each section.</li>
 *   <li>{@link #complete()} — finished: snaps the bar to 100%.</li>
 *   <li>{@link #holdThen(Activity, Runnable)} — once series has landed, keeps
 *       the card on screen for 3 seconds, then hides it and runs the
 *       Runnable.</li>
 *   <li>{@link #forceHide(Activity)} — hide now.</li>
 * </ul>
 */
public class LoadProgress {

    /**
     * Hold request parked by holdThen while series hasn't arrived yet; setSeries consumes and
     * clears both fields.
     */
    private static Activity pendingHoldAct;
    private static Runnable pendingHoldNext;
    /**
     * Last scheduled hide Runnable, kept so a new hold removes it before posting another.
     */
    private static Runnable holdPending;
    /** Posts every hold, so a later hold can remove the one still waiting. */
    private static final Handler holdHandler = new Handler(Looper.getMainLooper());

    /** stage: 0 detached, 1 attached, 2 live, 3 movies, 4 series, 5 done */
    public static int stage = 0;
    /**
     * Counts shown on the card. They change only on a positive value, so a zero or negative count
     * keeps the previous number.
     */
    private static int liveCount, moviesCount, seriesCount;
    /** true once the series sub-stage has been received this attach */
    public static boolean seriesReady = false;
    /**
     * Denominators for the per-section fill in pctTarget. They are set together with the counts,
     * so any positive count fills its section fully: setLive(500) gives 500*20/500 = 20.
     */
    private static int targetLive, targetMovies, targetSeries;

    /** Percentage currently painted on the bar. */
    private static int pctShown = 0;
    /* table only: background re-sync counting */
    private static int baseLive, baseMovies, baseSeries;
    /** Whether the "+n new" labels are shown (background re-sync). */
    private static boolean trackNew = false;
    /** Whether the current path is a full sync; cleared once a hold starts or a quick reconnect runs. */
    public static boolean forceFullSync = false;
    /**
     * Views of the bound Activity's card. They are null when detached or absent from the layout,
     * and every paint step checks for null.
     */
    private static View card;
    private static TextView pctTv;
    private static ProgressBar pctBar;
    private static TextView liveTv, moviesTv, seriesTv;
    private static TextView liveNewTv, moviesNewTv, seriesNewTv;

    /**
     * Main-looper handler and the repeating tick. Both are dropped in detachViews so a stale tick
     * stops rescheduling.
     */
    private static Handler handler;
    private static Runnable tick;

    /* ---------------- Plain 0-100% model ----------------
     * Fixed checkpoints per stage plus the Live/Movies/Series counts,
     * composed into one 0..100 %. */

    private static void paintNewCounts() {
        // Shows the growth over the baseline read by attachReload, clamped at zero: a baseline of
        // 1200 movies with 1150 loaded shows +0 new, not -50.
        if (!trackNew) return;
        int nL = liveCount - baseLive; if (nL < 0) nL = 0;
        int nM = moviesCount - baseMovies; if (nM < 0) nM = 0;
        int nS = seriesCount - baseSeries; if (nS < 0) nS = 0;
        setNewLabel(liveNewTv, nL); setNewLabel(moviesNewTv, nM); setNewLabel(seriesNewTv, nS);
    }

    /**
     * Outside reload mode the labels are GONE, so a plain attach shows only totals.
     */
    private static void applyNewVisibility() {
        int v = trackNew ? View.VISIBLE : View.GONE;
        if (liveNewTv != null) liveNewTv.setVisibility(v);
        if (moviesNewTv != null) moviesNewTv.setVisibility(v);
        if (seriesNewTv != null) seriesNewTv.setVisibility(v);
    }

    private static void setNewLabel(TextView tv, int n) {
        if (tv == null) return;
        tv.setText("+" + n + " new");
    }

    /**
     * Removes the tick and hides the old card before the references are cleared, so re-binding to
     * another Activity never leaves the previous card ticking or visible.
     */
    private static void detachViews() {
        if (handler != null && tick != null) handler.removeCallbacks(tick);
        if (card != null) card.setVisibility(View.GONE);
        handler = null; tick = null; card = null;
        pctTv = null; pctBar = null; liveTv = null; moviesTv = null; seriesTv = null;
        liveNewTv = null; moviesNewTv = null; seriesNewTv = null;
    }

    /**
     * Full reset for a fresh load: drops any parked hold and the baselines, and clears seriesReady
     * so a later holdThen waits for series again.
     */
    public static void attach(Activity a) {
        trackNew = false; seriesReady = false; pendingHoldAct = null; pendingHoldNext = null; holdPending = null; baseLive = 0; baseMovies = 0; baseSeries = 0;
        attachInner(a);
    }

    /**
     * Unlike attach, leaves seriesReady and any parked hold as they are; only the baseline and the
     * label mode change.
     */
    public static void attachReload(Activity a) {
        trackNew = true;
        /* background re-sync: baseline is what is on disk right now; the "+n new" labels show the growth since */
        captureBaseline();
        attachInner(a);
    }

    /**
     * Zeroing first means a failed Realm read leaves the baselines at 0, so every loaded row then
     * counts as new.
     */
    private static void captureBaseline() {
        baseLive = 0; baseMovies = 0; baseSeries = 0;
        try {
            Realm r = Realm.getDefaultInstance();
            if (r != null) {
                baseLive = (int) r.where(EPGChannel.class).count();
                baseMovies = (int) r.where(MovieModel.class).count();
                baseSeries = (int) r.where(SeriesModel.class).count();
                r.close();
            }
        } catch (Throwable ignored) {}
    }

    private static void attachInner(Activity a) {
        android.util.Log.e("LoadProgress", "attach() enter");
        // A null activity returns before anything is touched, leaving any previously bound card in
        // place.
        if (a == null) return;
        detachViews();
        card = a.findViewById(R.id.load_progress_card);
        pctTv = a.findViewById(R.id.load_progress_pct);
        pctBar = a.findViewById(R.id.load_progress_bar);
        liveTv = a.findViewById(R.id.load_progress_live);
        moviesTv = a.findViewById(R.id.load_progress_movies);
        seriesTv = a.findViewById(R.id.load_progress_series);
        liveNewTv = a.findViewById(R.id.load_progress_live_new);
        moviesNewTv = a.findViewById(R.id.load_progress_movies_new);
        seriesNewTv = a.findViewById(R.id.load_progress_series_new);
        // bringToFront keeps the card above its siblings. A layout without the card still
        // proceeds, and every later view update becomes a null-checked no-op.
        if (card != null) {
            card.setVisibility(View.VISIBLE);
            card.bringToFront();
            card.requestLayout();
            card.invalidate();
            android.util.Log.e("LoadProgress", "attach card VISIBLE");
        } else android.util.Log.e("LoadProgress", "attach card MISSING");
        // Stage 1 with zero counts paints 0%, then the ticks ease toward the stage-1 target of 8:
        // 5%, then 8%.
        stage = 1; liveCount = 0; moviesCount = 0; seriesCount = 0;
        targetLive = 0; targetMovies = 0; targetSeries = 0;
        pctShown = 0;
        applyNewVisibility();
        paint(0, 0, 0, 0);
        // The first tick runs on the next main-looper pass and then repeats every 280 ms until the
        // views are detached.
        handler = new Handler(Looper.getMainLooper());
        tick = new TickRunnable();
        handler.post(tick);
    }

    /** Whether the progress card is currently attached and visible. */
    public static boolean isShowing() { return card != null && card.getVisibility() == View.VISIBLE; }

    /** Whether the database already holds any live channels, movies or series. */
    public static boolean hasCachedContent() {
        // A failed read returns zeros, so it yields false rather than throwing.
        int[] c = readCachedCounts();
        if (c[0] > 0 || c[1] > 0 || c[2] > 0) return true;
        return false;
    }

    /**
     * Returning-user path: if the database holds data or a previous playlist
     * date is stored, shows the cached counts and opens Home after 3 seconds.
     *
     * @return false if this isn't a returning user (no stored date and no data) -
     *         the caller continues with the normal login
     */
    public static boolean tryQuickReconnect(Activity a) {
        android.util.Log.e("LoadProgress", "tryQuick ENTER");
        if (a == null) { android.util.Log.e("LoadProgress", "tryQuick no activity"); return false; }
        // Cleared before any check, so even a false return leaves full-sync mode off.
        forceFullSync = false;
        try {
            int[] c = readCachedCounts();
            int liveN = c[0], moviesN = c[1], seriesN = c[2];
            boolean hasData = liveN > 0 || moviesN > 0 || seriesN > 0;
            // Stored rows or a positive last-playlist date is enough. An empty database with a
            // stored date still shows a 0/0/0 card at 100% and goes Home.
            if (!hasData && new PreferenceHelper(a).getSharedPreferenceLastPlaylistDate() <= 0L) { android.util.Log.e("LoadProgress", "tryQuick no cache"); return false; }
            android.util.Log.e("LoadProgress", "tryQuick attach+");
            // attach clears any parked hold and seriesReady. setSeries then marks series received,
            // and complete snaps the bar to 100.
            attach(a);
            setLive(c[0]); setMovies(c[1]); setSeries(c[2]);
            complete();
            // LoadProgressHoldGo with ok=true hides the card and opens Home 3 seconds later,
            // unless the activity is finishing by then.
            new Handler(Looper.getMainLooper()).postDelayed(new LoadProgressHoldGo(a, true), 3000L);
            android.util.Log.e("LoadProgress", "tryQuick SCHEDULED home");
            return true;
        } catch (Throwable t) {
            android.util.Log.e("LoadProgress", "tryQuick FAIL", t);
            return false;
        }
    }

    /** Counts of live channels, movies and series in the database right now. */
    private static int[] readCachedCounts() {
        // The defaults stay 0 when Realm can't be opened or a query throws.
        int live = 0, movies = 0, series = 0;
        try {
            Realm r = Realm.getDefaultInstance();
            if (r != null) {
                live   = (int) r.where(EPGChannel.class).count();
                movies = (int) r.where(MovieModel.class).count();
                series = (int) r.where(SeriesModel.class).count();
                r.close();
            }
        } catch (Throwable ignored) {}
        return new int[]{live, movies, series};
    }

    /**
     * HOLD: runs only once the series sub-response has been received
     * ({@link #seriesReady}); until then the request is parked and
     * {@link #setSeries(int)} runs it when series lands. It then completes
     * the bar, keeps the card on screen for 3 seconds, hides it and runs
     * {@code next}. A pending hold is replaced, not stacked. Without an
     * activity the card is detached and {@code next} runs at once.
     */
    public static void holdThen(final Activity a, final Runnable next) {
        // Before series arrives, only the latest request is kept: an earlier parked activity and
        // continuation are overwritten, and that next never runs.
        if (!seriesReady) {
            pendingHoldAct = a; pendingHoldNext = next;   // let stage-4 do it
            return;
        }
        // Stage 5 keeps the card at 100% for the whole 3-second hold.
        complete();
        forceFullSync = false;                            // path is done
        pendingHoldAct = null; pendingHoldNext = null;
        if (a != null) {
            if (holdPending != null) holdHandler.removeCallbacks(holdPending);
            // LoadProgressHoldHide hides the card with forceHide after 3 seconds, then runs next
            // on the main thread.
            holdHandler.postDelayed(holdPending = new LoadProgressHoldHide(a, next), 3000L);
        } else {
            // With no activity there is nothing to wait on, so the card goes at once and next runs
            // synchronously on the caller's thread.
            detach();
            if (next != null) next.run();
        }
    }

    /**
     * Setting pctShown to 100 before refresh makes the jump immediate rather than eased, and stage
     * 5 keeps later ticks at 100.
     */
    public static void complete() { stage = 5; pctShown = 100; refresh(); }

    /** HARD hide: detaches and hides the activity's progress card. */
    public static void forceHide(Activity a) {
        // detach clears the bound card. The lookup below also hides this activity's card when a
        // different activity was bound.
        detach();
        if (a != null) {
            View c = a.findViewById(R.id.load_progress_card);
            if (c != null) c.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the stage; the tick then eases toward the new target at most 5% per tick, while
     * stage 5 shows 100 at once.
     */
    public static void setStage(int s) { stage = s; refresh(); }
    /**
     * Jumps straight to the new target instead of easing: setLive(300) from stage 1 gives 35 +
     * 300*20/300 = 55%. A late call moves the stage back to 2.
     */
    public static void setLive(int n) {
        if (n > 0) { targetLive = n; liveCount = n; }
        stage = 2; pctShown = pctTarget(); refresh();
    }
    public static void setMovies(int n) {
        if (n > 0) { targetMovies = n; moviesCount = n; }
        stage = 3; pctShown = pctTarget(); refresh();
    }
    /**
     * Reaching series also releases a parked holdThen. The parked fields are copied and cleared
     * before the call, so that hold runs once.
     */
    public static void setSeries(int n) {
        if (n > 0) { targetSeries = n; seriesCount = n; }
        // With all three sections loaded the target is 88 + 20 + 20 + 10 = 138, capped to 99.
        stage = 4; seriesReady = true; pctShown = pctTarget(); refresh();
        final Activity a = pendingHoldAct; final Runnable next = pendingHoldNext;
        if (a != null) {
            pendingHoldAct = null; pendingHoldNext = null;
            holdThen(a, next);
        }
    }

    /** Sets the full-sync mode flag. */
    public static void setForceFullSync(boolean mode) { forceFullSync = mode; }

    /** Called every 280 ms while attached: repaints and reschedules itself. */
    static void onTick() {
        // Each tick advances the bar one eased step and then re-posts itself. Once detachViews
        // nulls the handler or tick, the chain ends.
        refresh();
        if (handler != null && tick != null) handler.postDelayed(tick, 280L);
    }

    private static void refresh() {
        int target = pctTarget();
        // Easing only moves upward, and a target below pctShown leaves it unchanged. From 20
        // toward 35 the bar shows 25, 30, then 35 on successive ticks.
        if (pctShown < target) {
            int step = target - pctShown;
            if (step > 5) step = 5;                 // at most 5% per tick, at least 1%
            if (step < 1) step = 1;
            pctShown += step;
            if (pctShown > target) pctShown = target;
        }
        // Counts of sections not yet reached show 0 even if already set, so the numbers appear in
        // the order live, movies, series.
        int shownPct = stage >= 5 ? 100 : pctShown;   // stage 5 = fully done -> snap 100%
        int lv = stage >= 2 ? liveCount : 0;
        int mv = stage >= 3 ? moviesCount : 0;
        int sv = stage >= 4 ? seriesCount : 0;
        paint(shownPct, lv, mv, sv);
    }

    private static void paint(int pct, int live, int movies, int series) {
        // Clamps into 0..100 and stores the result back, so the next refresh eases from what is
        // actually shown.
        if (pct < 0) pct = 0; if (pct > 100) pct = 100;
        pctShown = pct;
        if (pctTv != null) pctTv.setText(pct + "%");
        if (pctBar != null) pctBar.setProgress(pct);
        if (liveTv != null) liveTv.setText(String.valueOf(live));
        if (moviesTv != null) moviesTv.setText(String.valueOf(movies));
        if (seriesTv != null) seriesTv.setText(String.valueOf(series));
        // The "+n new" labels are repainted with every paint, so they follow the counts tick by
        // tick.
        paintNewCounts();
    }

    /**
     * Total target for the current stage. The % starts at a fixed checkpoint
     * (8 before live, 35 live, 65 movies, 88 series) and adds the fill of
     * each reached section as {@code rows/targetRows} (up to 20 for live and
     * movies, 10 for series). Capped at 99; only {@link #complete()} pushes
     * it to 100.
     */
    private static int pctTarget() {
        // Stage 3 with live and movies loaded gives 65 + 20 + 20 = 105, capped to 99.
        if (stage >= 5) return 100;
        int base;
        if (stage >= 4) base = 88;
        else if (stage >= 3) base = 65;
        else if (stage >= 2) base = 35;
        else base = 8;
        // per-section fill, each capped at its share
        int fill = 0;
        // Integer division truncates: 150 of 400 rows gives 3000/400 = 7. A zero target skips the
        // section, which avoids dividing by zero.
        if (stage >= 2 && targetLive > 0)    fill += Math.min((liveCount   * 20) / targetLive, 20);
        if (stage >= 3 && targetMovies > 0)  fill += Math.min((moviesCount *  20) / targetMovies, 20);
        if (stage >= 4 && targetSeries > 0)  fill += Math.min((seriesCount *  10) / targetSeries, 10);
        int t = base + fill;
        if (t > 99) t = 99;    // 100 is reserved for stage 5 (complete)
        if (t < 0)  t = 1;
        return t;
    }

    /**
     * Hides the views and resets the stage and label mode. The counts, seriesReady and any parked
     * hold are left for the next attach to reset.
     */
    public static void detach() {
        detachViews();
        stage = 0;
        pctShown = 0;
        trackNew = false;   // background-sync mode off
    }
}
