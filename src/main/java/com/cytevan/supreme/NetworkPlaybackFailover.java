/*
 * Recovers native playback after a network error by finding another working server endpoint for
 * the current account and moving the player to it. recover runs on the caller's thread and checks
 * the error code, the activity class, the saved account and that the playing URL belongs to one of
 * the account's endpoints. It then builds a Job and hands search to a one-thread executor, and
 * search probes candidates through FastDns. finish posts the best hit back to the main looper,
 * rechecks everything with fresh, then rewrites the media item, the saved server and the activity
 * field. If no switch happens, finish re-delivers the original error while BYPASS marks the
 * listener, so the nested recover call declines instead of starting another search.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkPlaybackFailover {
    private NetworkPlaybackFailover() {}

    /**
     * Guards active, ATTEMPTS, BYPASS and observing, which are touched from the caller, the worker
     * and the main looper.
     */
    private static final Object LOCK = new Object();
    /**
     * Listeners whose next error must pass straight through; the entry is removed when read, so it
     * covers one call only.
     */
    private static final Map<Object, Boolean> BYPASS = new WeakHashMap<>();
    /**
     * Per-activity history of URLs already failed over, used to stop retry loops within a time
     * window.
     */
    private static final Map<Activity, Attempt> ATTEMPTS = new WeakHashMap<>();
    /**
     * The single job in flight; a new accepted error cancels and replaces it.
     */
    private static Job active;
    private static boolean observing;

    /**
     * One worker thread and a queue of one slot; with AbortPolicy a full queue makes submit throw,
     * which recover catches and treats as a decline.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            1, 1, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "SupremePlaybackDns");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    static { WORK.allowCoreThreadTimeOut(true); }

    /**
     * Returns true when the error has been taken over (a search was started or one is already
     * running for the same item), and false when the caller should handle the error itself.
     */
    public static boolean recover(Activity activity, Object listener, Throwable error) {
        synchronized (LOCK) {
            if (BYPASS.remove(listener) != null) return false;
        }
        try {
            if (activity == null || activity.isFinishing()
                    || activity.isDestroyed() || !networkError(error)) {
                return false;
            }
            // Only the supported player activities have a known field holding the playing URL; any
            // other class yields null and a decline.
            String field = field(activity.getClass().getName());
            if (field == null || !nativePlaylist(activity)) return false;

            Account account = new Account(activity);
            if (!FastDns.automatic(activity, account.row)) return false;

            Object player = LiveMenus.get(activity, "player");
            Object item = LiveMenus.call(player, "getCurrentMediaItem");
            String urlText = itemUrl(item);
            // The URL inside the player's current item must still match the URL stored on the
            // activity, otherwise the player has moved on.
            if (!urlText.equals(String.valueOf(LiveMenus.get(activity, field)))) return false;

            List<String> family = FastDns.endpoints(activity, account.row);
            // The URL must sit under one of the account's endpoints with the account's own
            // credentials, and that endpoint must be the server currently saved in preferences.
            String endpoint = owner(urlText, family, account.user, account.password);
            if (endpoint == null || !sameBase(account.server, FastDns.base(endpoint))) return false;
            // Failover needs at least one endpoint whose base differs from the owning one; a
            // family of one server gives a decline.
            boolean alternatives = false;
            for (String candidate : family) {
                if (!sameBase(FastDns.base(candidate), FastDns.base(endpoint))) alternatives = true;
            }
            if (!alternatives) return false;

            Job job = new Job(activity, listener, error, player, item, account,
                    urlText, endpoint, field, family, hardStatus(error));
            synchronized (LOCK) {
                // A repeated error for the same activity, player, item and account while its
                // search runs is absorbed rather than starting a second search.
                if (active != null && !active.cancelled && active.activity.get() == activity
                        && active.player.get() == player && active.item == item
                        && active.account.identity.equals(account.identity)) {
                    return true;
                }
                long now = SystemClock.elapsedRealtime();
                Attempt attempt = ATTEMPTS.get(activity);
                // Attempts share a scope for 60 seconds per account. For example, after three
                // distinct URLs failed in 40 seconds, a fourth is still allowed, but a fifth or
                // any repeat URL is declined.
                boolean sameAttempt = attempt != null && attempt.scope.equals(account.identity)
                        && now - attempt.at < 60_000L;
                if (sameAttempt && (attempt.urls.contains(urlText) || attempt.urls.size() >= 4)) return false;
                if (active != null) active.cancel();
                // Clearing the queue frees the one slot, so the submit below fits even while the
                // cancelled job still occupies the worker thread.
                WORK.getQueue().clear();
                active = job;
                if (!sameAttempt) attempt = new Attempt(account.identity, urlText, now);
                attempt.urls.add(urlText);
                // Seeding the job with every URL failed in this window lets search skip endpoints
                // that would rebuild one of them.
                job.failed.addAll(attempt.urls);
                ATTEMPTS.put(activity, attempt);
                observe(activity.getApplication());
                try {
                    job.future = WORK.submit(() -> search(job));
                    return true;
                } catch (RuntimeException rejected) {
                    // The job never ran, so it must not stay active and block later errors.
                    active = null;
                    return false;
                }
            }
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Registers the lifecycle hook once per process; it is only called under LOCK from recover,
     * which keeps the flag consistent.
     */
    private static void observe(Application application) {
        if (observing) return;
        observing = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}

            // A stopped activity loses its search so nothing switches the player while it is in
            // the background.
            @Override
            public void onActivityStopped(Activity activity) {
                cancel(activity);
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Destruction also drops the attempt history, since a new instance starts fresh.
                cancel(activity);
                synchronized (LOCK) { ATTEMPTS.remove(activity); }
            }
        });
    }

    /**
     * Only cancels the job belonging to this activity; a job for another activity is left running.
     */
    private static void cancel(Activity activity) {
        synchronized (LOCK) {
            if (active != null && active.activity.get() == activity) {
                active.cancel();
                active = null;
            }
        }
    }

    /**
     * Runs on the worker thread and always ends in finish unless the job was cancelled, passing
     * the fastest working hit or null.
     */
    private static void search(Job job) {
        FastDns.Hit best = null;
        try {
            if (job.cancelled) return;
            // For an HTTP status of 400 or more, the current endpoint is probed first; if it still
            // answers, the server is reachable, so finish gets null and the original error is
            // re-delivered without switching.
            if (job.hard) {
                FastDns.Scan exact = new FastDns.Scan();
                // The scan is published before the cancel check so Job.cancel can close it; the
                // check then covers a cancel that happened before publishing.
                job.scan = exact;
                if (job.cancelled) {
                    exact.close();
                    return;
                }
                String probeUrl = FastDns.credentials(job.account.row.optString("url"), job.endpoint);
                FastDns.Hit exactHit = FastDns.probe(exact, probeUrl, exact.round, 1100);
                exact.close();
                if (exactHit != null || job.cancelled) {
                    finish(job, null);
                    return;
                }
            }

            FastDns.Scan scan = new FastDns.Scan();
            job.scan = scan;
            if (job.cancelled) {
                scan.close();
                return;
            }
            List<String> urls = new ArrayList<>();
            // Candidates are endpoints with a different base whose rebased playing URL has not
            // already failed in this attempt window.
            for (String endpoint : job.family) {
                if (!sameBase(FastDns.base(endpoint), FastDns.base(job.endpoint))
                        && !job.failed.contains(rebase(job.url, job.endpoint, endpoint))) {
                    urls.add(FastDns.credentials(job.account.row.optString("url"), endpoint));
                }
            }
            FastDns.round(scan, urls, FastDns.BUDGET, 1100, false);
            // A second, longer round runs only when the first found nothing and neither the job
            // nor the scan was cancelled.
            if (!job.cancelled && !scan.cancelled && scan.working.isEmpty()) {
                FastDns.round(scan, urls, 3000, 2500, true);
            }
            // Picks the hit with the lowest measured time.
            for (FastDns.Hit hit : scan.working) {
                if (best == null || hit.millis < best.millis) best = hit;
            }
            scan.close();
        } catch (Exception ignored) {
        }
        // Reached after exceptions too, so the listener still receives the error when probing
        // breaks.
        finish(job, best);
    }

    /**
     * Posts to the main looper because the player and activity fields are touched there; only the
     * job that is still active and uncancelled proceeds.
     */
    private static void finish(Job job, FastDns.Hit hit) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (LOCK) {
                if (active != job || job.cancelled) return;
                active = null;
            }
            Activity activity = job.activity.get();
            Object player = job.player.get();
            Object listener = job.listener.get();
            // Every weak reference must still resolve and fresh must pass, otherwise the result is
            // dropped silently.
            if (!fresh(job, activity, player) || listener == null) return;

            if (hit != null) {
                try {
                    // The hit URL is mapped back to its endpoint by origin and exact path, then
                    // the playing URL is moved under that endpoint's directory.
                    String endpoint = matchingEndpoint(hit.url, job.family);
                    String target = endpoint == null ? null : rebase(job.url, job.endpoint, endpoint);
                    // An unmapped hit or a target equal to the failing URL falls through to the
                    // restore path below.
                    if (target == null || target.equals(job.url)) throw new IllegalArgumentException();

                    Object builder = LiveMenus.call(job.item, "buildUpon");
                    LiveMenus.call(builder, "setUri", Uri.parse(target));
                    Object item = LiveMenus.call(builder, "build");
                    // Rechecked after the reflective item build, since those calls give the player
                    // a chance to change.
                    if (!fresh(job, activity, player)) return;
                    // commit is synchronous, so a failed write throws and takes the restore path
                    // before any player state changes.
                    if (!activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                            .putString("server_url", FastDns.base(endpoint)).commit()) {
                        throw new IllegalStateException();
                    }
                    LiveMenus.set(activity, job.field, target);
                    // The movie player also keeps the item itself, so both must point at the new
                    // URL.
                    if (job.field.equals("cont_url")) LiveMenus.set(activity, "playMediaItem", item);
                    // Restarts at the saved position for on-demand content; live content uses
                    // position 0.
                    LiveMenus.call(player, "setMediaItem", item, job.position);
                    LiveMenus.call(player, "prepare");
                    LiveMenus.call(player, "setPlayWhenReady", job.playing);
                    Log.i("SupremePlaybackDns", "Verified connected server selected for native playback");
                    return;
                } catch (Exception ignored) {
                } catch (LinkageError ignored) {
                }
                // After a failed switch the saved server and the activity field go back to the
                // account's values from the time of the error.
                activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                        .putString("server_url", job.account.server).commit();
                try {
                    LiveMenus.set(activity, job.field, job.url);
                    if (job.field.equals("cont_url")) LiveMenus.set(activity, "playMediaItem", job.item);
                } catch (Exception ignored) {
                }
            }

            // BYPASS makes the recover call nested in onPlayerError return false; finally removes
            // the mark in case the listener never reached recover.
            try {
                synchronized (LOCK) { BYPASS.put(listener, true); }
                LiveMenus.call(listener, "onPlayerError", job.error);
            } catch (Exception ignored) {
            } catch (LinkageError ignored) {
            } finally {
                synchronized (LOCK) { BYPASS.remove(listener); }
            }
        });
    }

    /**
     * True only while the activity, player, item, stored URL, account snapshot and endpoint family
     * all match what the job captured, so a late result cannot hit a changed screen or account.
     */
    private static boolean fresh(Job job, Activity activity, Object player) {
        try {
            if (job.cancelled || activity == null || player == null || activity.isFinishing() || activity.isDestroyed()
                    || !nativePlaylist(activity) || LiveMenus.get(activity, "player") != player
                    || LiveMenus.call(player, "getCurrentMediaItem") != job.item
                    || !job.url.equals(String.valueOf(LiveMenus.get(activity, job.field)))
                    || !job.url.equals(itemUrl(job.item))) return false;
            Account current = new Account(activity);
            return sameSnapshot(job.account.position, job.account.identity, job.account.server,
                    current.position, current.identity, current.server)
                    && FastDns.automatic(activity, current.row)
                    && job.family.equals(FastDns.endpoints(activity, current.row));
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Compares playlist position, account identity and saved server exactly; any difference means
     * the account changed during the search.
     */
    static boolean sameSnapshot(int job, String jobIdentity, String jobServer,
                                int current, String currentIdentity, String currentServer) {
        return job == current && jobIdentity.equals(currentIdentity)
                && jobServer.equals(currentServer);
    }

    /**
     * True for a supported activity not handled by the plugin bridge, with either no registered
     * player options or a session marked as legacy.
     */
    public static boolean nativePlaylist(Activity activity) {
        if (activity == null || field(activity.getClass().getName()) == null
                || NativeVodBridge.plugin(activity)) return false;
        VodPlayerOptions options = VodPlayerOptions.ALL.get(activity);
        return options == null || options.session.meta.optBoolean("_legacySession");
    }

    /**
     * Maps each supported activity class to the name of its field holding the playing URL.
     */
    private static String field(String className) {
        if (className.equals("com.fenvozo.livestore.activities.LiveActivity")
                || className.equals("com.fenvozo.livestore.activities.LiveChannelActivity")) {
            return "content_url";
        }
        if (className.equals("com.fenvozo.livestore.activities.MoviePlayerActivity")) {
            return "cont_url";
        }
        if (className.equals("com.fenvozo.livestore.activities.SeriesPlayerActivity")) {
            return "contentUrl";
        }
        return null;
    }

    /**
     * Tries localConfiguration first and falls back to playbackProperties when that lookup throws;
     * a null uri becomes the text "null" through String.valueOf.
     */
    private static String itemUrl(Object item) throws Exception {
        Object configuration;
        try {
            configuration = LiveMenus.get(item, "localConfiguration");
        } catch (Exception ignored) {
            configuration = LiveMenus.get(item, "playbackProperties");
        }
        return String.valueOf(LiveMenus.get(configuration, "uri"));
    }

    /**
     * Only three specific error codes qualify; a missing or non-numeric errorCode gives false.
     */
    private static boolean networkError(Throwable error) {
        try {
            int code = ((Number) LiveMenus.get(error, "errorCode")).intValue();
            return code == 2001 || code == 2002 || code == 2004;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Walks at most 12 levels of the cause chain, and the first throwable exposing responseCode
     * decides: 404 gives true, 302 gives false.
     */
    private static boolean hardStatus(Throwable error) {
        for (int depth = 0; error != null && depth < 12; depth++) {
            try {
                return ((Number) LiveMenus.get(error, "responseCode")).intValue() >= 400;
            } catch (Exception ignored) {
                error = error.getCause();
            }
        }
        return false;
    }

    /**
     * Accepts only http or https URIs with a host and no user info, and throws otherwise so
     * callers fall into their catch.
     */
    private static URI http(String value) throws Exception {
        URI uri = new URI(value);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException();
        }
        return uri;
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
                : uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    private static boolean origin(URI first, URI second) {
        return first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost()) && port(first) == port(second);
    }

    /**
     * Returns the raw path up to but excluding its last slash: "/a/b/player_api.php" gives "/a/b"
     * and "/player_api.php" gives "".
     */
    private static String directory(URI uri) {
        String path = uri.getRawPath();
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static boolean sameBase(String first, String second) {
        try {
            URI left = http(first);
            URI right = http(second);
            String leftPath = left.getRawPath();
            String rightPath = right.getRawPath();
            return origin(left, right) && trim(leftPath).equals(trim(rightPath));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String trim(String value) {
        if (value == null) value = "";
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Plus signs are encoded as %2B first so they decode as literal pluses instead of spaces.
     */
    private static String decode(String value) throws Exception { return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"); }

    static String owner(String url, List<String> family, String user, String password) {
        for (String endpoint : family) {
            try {
                URI actual = http(url);
                URI endpointUri = http(endpoint);
                String base = directory(endpointUri);
                String path = actual.getRawPath();
                if (!origin(actual, endpointUri) || path == null || !path.startsWith(base + "/")) continue;
                String[] parts = path.substring(base.length() + 1).split("/", -1);
                int index = parts.length > 0 && (parts[0].equals("live") || parts[0].equals("movie")
                        || parts[0].equals("series")) ? 1 : 0;
                if (parts.length >= index + 3 && user.equals(decode(parts[index]))
                        && password.equals(decode(parts[index + 1]))) return endpoint;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Needs the same origin and an identical raw path, not just the same directory.
     */
    static String matchingEndpoint(String found, List<String> family) {
        try {
            URI actual = http(found);
            for (String endpoint : family) {
                URI expected = http(endpoint);
                if (origin(actual, expected)
                        && Objects.equals(actual.getRawPath(), expected.getRawPath())) return endpoint;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static String rebase(String url, String from, String to) {
        try {
            URI actual = http(url);
            URI old = http(from);
            URI replacement = http(to);
            String base = directory(old);
            String path = actual.getRawPath();
            if (!origin(actual, old) || path == null || !path.startsWith(base + "/")) return null;
            String suffix = path.substring(base.length());
            return replacement.getScheme() + "://" + replacement.getRawAuthority()
                    + directory(replacement) + suffix
                    + (actual.getRawQuery() == null ? "" : "?" + actual.getRawQuery())
                    + (actual.getRawFragment() == null ? "" : "#" + actual.getRawFragment());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Snapshot of the selected playlist account from preferences; construction throws for m3u
     * playlists, non-xc rows, missing credentials, credentials that differ from the saved login,
     * or an empty id or sid.
     */
    static final class Account {
        final int position;
        final JSONObject row;
        final String user;
        final String password;
        final String identity;
        final String server;

        Account(Context context) throws Exception {
            SharedPreferences preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            position = preferences.getInt("playlist_position", -1);
            JSONArray urls = new JSONObject(
                    preferences.getString("APP_INFO_MODEL", "{}")).optJSONArray("urls");
            // With no saved position the default -1 finds no row, so the constructor throws.
            JSONObject source = urls == null ? null : urls.optJSONObject(position);
            if (source == null || preferences.getBoolean("is_m3u", false)) {
                throw new IllegalArgumentException();
            }
            row = new JSONObject(source.toString());
            // A row without a type counts as xc.
            if (!"xc".equalsIgnoreCase(row.optString("type", "xc"))) {
                throw new IllegalArgumentException();
            }
            Uri uri = Uri.parse(row.optString("url"));
            user = uri.getQueryParameter("username");
            password = uri.getQueryParameter("password");
            if (user == null || password == null || user.isEmpty() || password.isEmpty()
                    || !user.equals(preferences.getString("user_name", ""))
                    || !password.equals(preferences.getString("password", ""))) {
                throw new IllegalArgumentException();
            }
            // Joins id, sid, user and password with newlines into one string, used to tell whether
            // two errors concern the same account.
            identity = row.optString("id") + "\n" + AccountStore.sid(row)
                    + "\n" + user + "\n" + password;
            server = preferences.getString("server_url", "");
            if (row.optString("id").isEmpty() || AccountStore.sid(row).isEmpty()) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Captures everything needed to apply or abandon a switch; weak references keep a pending
     * search from holding the activity, listener or player alive.
     */
    static final class Job {
        final WeakReference<Activity> activity;
        final WeakReference<Object> listener;
        final WeakReference<Object> player;
        final Context context;
        final Account account;
        final Object item;
        final Throwable error;
        final String url;
        final String endpoint;
        final String field;
        final List<String> family;
        final boolean hard;
        final boolean vod;
        final long position;
        final boolean playing;
        final Set<String> failed = new HashSet<>();
        /**
         * Written by cancel on other threads and polled by the worker between steps.
         */
        volatile boolean cancelled;
        volatile FastDns.Scan scan;
        /**
         * Set under LOCK right after submit; cancel may run before it is assigned, in which case
         * only the flag and scan stop the work.
         */
        Future<?> future;

        Job(Activity activity, Object listener, Throwable error, Object player, Object item,
            Account account, String url, String endpoint, String field,
            List<String> family, boolean hard) throws Exception {
            context = activity.getApplicationContext();
            this.activity = new WeakReference<>(activity);
            this.listener = new WeakReference<>(listener);
            this.player = new WeakReference<>(player);
            this.account = account;
            this.item = item;
            this.error = error;
            this.url = url;
            this.endpoint = endpoint;
            this.field = field;
            this.family = new ArrayList<>(family);
            this.hard = hard;
            // Any field other than content_url belongs to an on-demand player, whose position is
            // worth restoring.
            vod = !field.equals("content_url");
            position = vod ? Math.max(0L,
                    ((Number) LiveMenus.call(player, "getCurrentPosition")).longValue()) : 0L;
            playing = Boolean.TRUE.equals(LiveMenus.call(player, "getPlayWhenReady"));
        }

        /**
         * Sets the flag first so the worker's checks see it, then closes any open scan and
         * interrupts the running task.
         */
        void cancel() {
            cancelled = true;
            FastDns.Scan current = scan;
            if (current != null) current.close();
            Future<?> currentFuture = future;
            if (currentFuture != null) currentFuture.cancel(true);
        }
    }

    /**
     * Scope is the account identity; the time is fixed when the window opens and does not move
     * when URLs are added.
     */
    static final class Attempt {
        final String scope;
        final Set<String> urls = new HashSet<>();
        final long at;

        Attempt(String scope, String url, long at) {
            this.scope = scope;
            urls.add(url);
            this.at = at;
        }
    }
}
