/*
 * Plays a plugin stream, supplied as JSON in the intent's "stream" extra, inside a host VOD
 * activity. It writes that activity's private fields through reflection and drives its ExoPlayer
 * through reflective calls. start fills the fields, sets the data source with any proxy request
 * headers and track preferences, and plays from a saved position. It also creates a
 * PluginPlaybackActivity session, kept per activity in a weak map, with a one-second poll that
 * checks audio languages and records player errors. A lifecycle callback registered on the first
 * start routes started and resumed activities to resume and destroyed ones to destroy. The resume
 * position is stored per URL hash in the plugin_resume preferences.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Plays plugin streams inside the host VOD activity through reflection on its fields. */
public final class NativeVodBridge {
    /**
     * Static and set once, so the lifecycle callbacks are registered for the whole application on
     * the first start only.
     */
    static boolean registered;
    /**
     * Weak keys let an activity that is no longer referenced drop out of the map. start replaces
     * an activity's entry and destroy removes it.
     */
    static final Map<Activity, PluginPlaybackActivity> sessions =
        new WeakHashMap<Activity, PluginPlaybackActivity>();

    static Object get(Activity activity, String name) throws Exception {
        return SettingsLayouts.field(activity, name);
    }

        static void set(Activity activity, String name, Object value)
            throws Exception {
        // getDeclaredField searches only the activity's own runtime class. A field declared in a
        // superclass throws NoSuchFieldException, which the callers' catch blocks absorb.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    /** Returns true only when the activity was launched with a plugin stream. */
    static boolean plugin(Activity activity) {
        // start, state and release return false and resume returns early when this is false, so
        // non-plugin launches keep the host's behaviour.
        return activity.getIntent().hasExtra("stream");
    }

    /**
     * Starts playback of the plugin stream in the host VOD activity.
     */
    public static boolean start(final Activity activity) {
        if (!plugin(activity)) return false;
        if (!registered) {
            registered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity resumed) {
                        resume(resumed);
                    }
                    public void onActivityStarted(Activity started) {
                        resume(started);
                    }
                    public void onActivityPaused(Activity paused) { }
                    public void onActivityStopped(Activity stopped) { }
                    public void onActivityDestroyed(Activity destroyed) {
                        destroy(destroyed);
                    }
                    public void onActivityCreated(Activity created, Bundle saved) { }
                    public void onActivitySaveInstanceState(Activity saved, Bundle state) { }
                });
        }
        try {
            // From here on, any exception goes to the catch at the end, which shows a toast and
            // finishes the activity.
            JSONObject stream = new JSONObject(
                activity.getIntent().getStringExtra("stream"));
            String url = stream.optString("url");
            if (!PluginPlaybackActivity.web(url)) throw new Exception("Unsupported source");

            // The host's current-item fields are overwritten with the plugin's values. stream_id
            // is emptied because a plugin stream has none.
            String title = activity.getIntent().getStringExtra("title");
            set(activity, "movie_name", title);
            set(activity, "cont_url", url);
            set(activity, "tmdb_id", activity.getIntent().getStringExtra("tmdb_id"));
            set(activity, "description", activity.getIntent().getStringExtra("description"));
            set(activity, "stream_id", "");

            // The host's movie model is built reflectively, and every instance String field is set
            // to "" so that fields left unset read as empty rather than null.
            Object movie = Class.forName("com.fenvozo.livestore.models.MovieModel")
                .getConstructor().newInstance();
            for (Field field : movie.getClass().getDeclaredFields()) {
                if (field.getType() == String.class
                    && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(movie, "");
                }
            }
            SettingsLayouts.invoke(movie, "setName", title);
            SettingsLayouts.invoke(movie, "setUrl", url);
            set(activity, "currentMovie", movie);

            ((TextView) get(activity, "txt_name")).setText(title);
            Object factory = NetworkClients.mediaFactory();
            // Optional path behaviorHints.proxyHeaders.request. Each entry becomes a default
            // request header, with its value read through optString.
            JSONObject behavior = stream.optJSONObject("behaviorHints");
            JSONObject proxyHeaders = behavior == null ? null
                : behavior.optJSONObject("proxyHeaders");
            JSONObject headers = proxyHeaders == null ? null
                : proxyHeaders.optJSONObject("request");
            if (headers != null) {
                HashMap<String, String> required = new HashMap<String, String>();
                Iterator<String> names = headers.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    required.put(name, headers.optString(name));
                }
                // The method is looked up by name on the factory's runtime class, so the factory
                // must expose setDefaultRequestProperties(Map).
                factory.getClass()
                    .getMethod("setDefaultRequestProperties", Map.class)
                    .invoke(factory, required);
            }

            set(activity, "dataSourceFactory", Class.forName(
                "com.google.android.exoplayer2.upstream.DefaultDataSourceFactory")
                .getConstructor(Context.class, Class.forName(
                    "com.google.android.exoplayer2.upstream.DataSource$Factory"))
                .newInstance(activity, factory));
            // SourceLanguages adjusts the builder according to the stream's _animeLanguagePolicy
            // flag before build, so the language preferences apply from the first track selection.
            Object selection = Class.forName(
                "com.google.android.exoplayer2.trackselection.TrackSelectionParameters$Builder")
                .getConstructor(Context.class).newInstance(activity);
            SourceLanguages.preferences(
                selection, stream.optBoolean("_animeLanguagePolicy"));
            set(activity, "trackSelectionParameters", selection.getClass()
                .getMethod("build").invoke(selection));

            // An explicit vodPosition extra wins over the stored position. For example, an extra
            // of 90000 starts playback at 90 s.
            long saved = activity.getIntent().hasExtra("vodPosition")
                ? activity.getIntent().getLongExtra("vodPosition", 0)
                : activity.getSharedPreferences("plugin_resume", Context.MODE_PRIVATE)
                    .getLong(Integer.toHexString(url.hashCode()), 0);
            // The extra is removed so that a later restart through resume uses the stored position
            // instead.
            activity.getIntent().removeExtra("vodPosition");
            SettingsLayouts.invoke(activity, "playVideo", url, saved);
            // A vodPlaying extra of false loads the stream paused. A missing extra counts as true.
            if (!activity.getIntent().getBooleanExtra("vodPlaying", true)) {
                PluginPlaybackActivity.invoke(get(activity, "player"),
                    "com.google.android.exoplayer2.Player", "pause", new Class<?>[0]);
            }

            // start can run again for the same activity through resume. The previous session is
            // marked released to stop its poll, its pending callbacks are cleared, its subtitle
            // executor is shut down, and its status label is detached.
            PluginPlaybackActivity old = sessions.remove(activity);
            if (old != null) {
                old.released = true;
                if (old.sidecar != null) old.sidecar.clear();
                old.ui.removeCallbacksAndMessages(null);
                old.subtitlesNet.shutdownNow();
                if (old.status != null && old.status.getParent() instanceof ViewGroup) {
                    ((ViewGroup) old.status.getParent()).removeView(old.status);
                }
            }
            final PluginPlaybackActivity session = new PluginPlaybackActivity();
            session.nativeHost = activity;
            session.player = get(activity, "player");
            session.mediaUrl = url;
            session.availableSubtitles = stream.optJSONArray("subtitles");
            // A hidden status overlay, full width (-1 is MATCH_PARENT) and 54 dp tall, centred in
            // the content view. It is shown only when a source is rejected.
            session.status = PluginUi.label(activity, "", 16);
            session.status.setGravity(Gravity.CENTER);
            session.status.setBackgroundColor(0xDD101827);
            session.status.setVisibility(View.GONE);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(
                session.status, new FrameLayout.LayoutParams(-1,
                    PluginUi.dp(activity, 54f), Gravity.CENTER));
            final View subtitleButton = (View) get(activity, "btn_sub");
            subtitleButton.setContentDescription("Subtitle language");
            // Keeps the host's own subtitle-button handling callable after the listener below
            // replaces it.
            session.embeddedAction = new Runnable() {
                public void run() {
                    try {
                        SettingsLayouts.invoke(activity, "onClick", subtitleButton);
                    } catch (Exception ignored) { }
                }
            };
            subtitleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The player is re-read on every click because a restart replaces the
                        // player object.
                        session.player = get(activity, "player");
                        session.subtitleMenu();
                    } catch (Exception ignored) { }
                }
            });
            // The session is registered before SubtitleAppearance and VodPlayerOptions run, so
            // they can find it in the map.
            sessions.put(activity, session);
            SubtitleAppearance.refresh(activity);
            VodPlayerOptions.bind(activity, stream);
            // A one-second poll. It stops once the session is released or the activity is
            // finishing, and after a language rejection it returns without rescheduling.
            session.ui.postDelayed(new Runnable() {
                private int checks;
                private boolean languageChecked;
                public void run() {
                    if (session.released || activity.isFinishing()) return;
                    try {
                        session.player = get(activity, "player");
                        // Logs position and state on every fifth tick, about every five seconds.
                        if (++checks % 5 == 0) {
                            Log.i("SupremeVOD", "Native playback position="
                                + PluginPlaybackActivity.invoke(session.player,
                                    "com.google.android.exoplayer2.Player",
                                    "getCurrentPosition", new Class<?>[0])
                                + " state=" + PluginPlaybackActivity.invoke(session.player,
                                    "com.google.android.exoplayer2.Player",
                                    "getPlaybackState", new Class<?>[0]));
                        }
                        // Runs once, on the first tick where the state is STATE_READY (3), when
                        // the audio tracks are known.
                        if (!languageChecked && ((Number) PluginPlaybackActivity.invoke(
                            session.player, "com.google.android.exoplayer2.Player", "getPlaybackState",
                            new Class<?>[0]))
                            .intValue() == 3) {
                            languageChecked = true;
                            if (!SourceLanguages.tracksAllowed(session.player,
                                stream.optBoolean("_animeLanguagePolicy"))) {
                                session.failureMarked = true;
                                Log.i("SupremeVOD", "Source rejected: no supported preferred audio language");
                                // The pause and message appear only when
                                // VodPlayerOptions.languageFailed returns false. failureMarked is
                                // set either way, so the error branch below will not also fire.
                                if (!VodPlayerOptions.languageFailed(activity)) {
                                    PluginPlaybackActivity.invoke(session.player,
                                        "com.google.android.exoplayer2.Player", "pause", new Class<?>[0]);
                                    session.status.setText("No English or German audio available. Choose another source.");
                                    session.status.setVisibility(View.VISIBLE);
                                }
                                return;
                            }
                        }
                        // failureMarked limits this to one report per session. SourceProbe records
                        // the URL only when VodPlayerOptions.failed returns false.
                        if (PluginPlaybackActivity.invoke(session.player,
                            "com.google.android.exoplayer2.Player", "getPlayerError", new Class<?>[0]) != null
                            && !session.failureMarked) {
                            session.failureMarked = true;
                            if (!VodPlayerOptions.failed(activity)) {
                                SourceProbe.markFailure(activity, url);
                            }
                        }
                    } catch (Exception ignored) { }
                    // Still reached after a swallowed exception, so one failed tick does not end
                    // polling.
                    session.ui.postDelayed(this, 1000);
                }
            }, 1000);

            final View playButton = (View) get(activity, "btn_play");
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Object player = get(activity, "player");
                        // At STATE_ENDED (4), play restarts from 0 here. In any other state the
                        // click goes to the host's own onClick.
                        if (((Number) PluginPlaybackActivity.invoke(player,
                            "com.google.android.exoplayer2.Player", "getPlaybackState", new Class<?>[0]))
                            .intValue() == 4) {
                            PluginPlaybackActivity.invoke(player,
                                "com.google.android.exoplayer2.Player", "seekTo",
                                new Class<?>[]{Long.TYPE}, Long.valueOf(0));
                            PluginPlaybackActivity.invoke(player,
                                "com.google.android.exoplayer2.Player", "play", new Class<?>[0]);
                            ((ImageButton) view).setImageResource(
                                com.fenvozo.livestore.R.drawable.ic_pause);
                        } else {
                            SettingsLayouts.invoke(activity, "onClick", view);
                        }
                    } catch (Exception ignored) { }
                }
            });
            playButton.requestFocus();
            return true;
        } catch (Exception error) {
            Log.e("SupremeNativeVod", "Unable to start native VOD", error);
            Toast.makeText(activity,
                "This source could not be opened. Choose another source.",
                Toast.LENGTH_LONG).show();
            activity.finish();
            // Returns true even on failure: the launch counts as handled, and the activity has
            // been finished.
            return true;
        }
    }

    /** On the ended state, clears the resume position and parks the player at the start. */
    public static boolean state(Activity activity, int nativeState) {
        if (!plugin(activity) || nativeState != 4) return false;
        try {
            JSONObject stream = new JSONObject(
                activity.getIntent().getStringExtra("stream"));
            String url = stream.optString("url");
            // The saved position is reset as soon as the host reports the ended state, before the
            // player's own state is checked.
            activity.getSharedPreferences("plugin_resume", Context.MODE_PRIVATE).edit()
                .putLong(Integer.toHexString(url.hashCode()), 0).apply();
            Object player = get(activity, "player");
            // If the player does not itself report ended, it is left running and only the saved
            // position changes.
            if (((Number) PluginPlaybackActivity.invoke(player,
                "com.google.android.exoplayer2.Player", "getPlaybackState", new Class<?>[0])).intValue() != 4) {
                return true;
            }

            // Pause at position 0 instead of restarting playback.
            PluginPlaybackActivity.invoke(player,
                "com.google.android.exoplayer2.Player", "pause", new Class<?>[0]);
            PluginPlaybackActivity.invoke(player,
                "com.google.android.exoplayer2.Player", "seekTo",
                new Class<?>[]{Long.TYPE}, Long.valueOf(0));
            ((ImageButton) get(activity, "btn_play")).setImageResource(
                com.fenvozo.livestore.R.drawable.ic_play);
        } catch (Exception ignored) { }
        return true;
    }

    /** Saves the resume position, releases the player and stops the session's callbacks. */
    public static boolean release(Activity activity) {
        if (!plugin(activity)) return false;
        // The session is read before the player is released, so its callbacks can be stopped
        // afterwards even if the reflective calls throw.
        PluginPlaybackActivity session = sessions.get(activity);

        try {
            Object player = get(activity, "player");
            // A null player means this activity was already released, so there is no position to
            // save.
            if (player != null) {
                long position = ((Number) PluginPlaybackActivity.invoke(player,
                    "com.google.android.exoplayer2.Player", "getCurrentPosition", new Class<?>[0]))
                    .longValue();
                int state = ((Number) PluginPlaybackActivity.invoke(player,
                    "com.google.android.exoplayer2.Player", "getPlaybackState", new Class<?>[0]))
                    .intValue();
                // STATE_ENDED is 4: an ended stream resumes from the start.
                if (state == 4) position = 0;
                String stream = activity.getIntent().getStringExtra("stream");
                String url = new JSONObject(stream).optString("url");
                // Negative positions are clamped to 0 before saving.
                activity.getSharedPreferences("plugin_resume", Context.MODE_PRIVATE).edit()
                    .putLong(Integer.toHexString(url.hashCode()), Math.max(0, position))
                    .apply();

                PluginPlaybackActivity.invoke(player,
                    "com.google.android.exoplayer2.Player", "release", new Class<?>[0]);
                set(activity, "player", null);
            }
            ((Handler) get(activity, "handler"))
                .removeCallbacks((Runnable) get(activity, "mUpdateTimeTask"));
        } catch (Exception ignored) { }

        if (session != null) {
            session.released = true;
            if (session.sidecar != null) session.sidecar.clear();
            session.subtitleRequest++;
            session.ui.removeCallbacksAndMessages(null);
        }
        return true;
    }

    /** Restarts playback when a tracked activity comes back without a player. */
    public static void resume(Activity activity) {
        // Acts only for activities with a tracked session. start runs again only after release has
        // cleared the player.
        if (!plugin(activity) || !sessions.containsKey(activity)) return;
        try {
            if (get(activity, "player") == null) start(activity);
        } catch (Exception ignored) { }
    }

    /** Cleans up player options, and for plugin streams the player and session too. */
    public static void destroy(Activity activity) {
        // Runs for every activity, plugin or not, before the plugin check.
        VodPlayerOptions.destroy(activity);
        if (!plugin(activity)) {
            return;
        }
        release(activity);
        // release only stops the session's callbacks. Removing it here also shuts down its
        // subtitle executor.
        PluginPlaybackActivity session = sessions.remove(activity);
        if (session != null) session.subtitlesNet.shutdownNow();
    }
}
