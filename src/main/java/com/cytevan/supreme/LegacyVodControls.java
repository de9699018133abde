/*
 * Attaches a plugin playback session to a native VOD player activity that the plugin does not host
 * itself, reading that activity's fields through NativeVodBridge. install registers one app-wide
 * lifecycle callback so destroy runs for every destroyed activity. If a session and bound options
 * already exist, install only swaps in the new player object. Otherwise it builds a single
 * "Playlist" source, creates the session with a hidden status overlay and a subtitle-button hook,
 * stores it in NativeVodBridge.sessions, and binds the options. destroy removes that session and
 * stops its work.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class LegacyVodControls {
    /**
     * Static for the whole process, so only the first install call registers the lifecycle
     * callback.
     */
    static boolean registered;
    public static void install(Activity activity) {
        // Activities that NativeVodBridge.plugin reports as plugin-hosted are skipped.
        if (NativeVodBridge.plugin(activity)) return;
        if (!registered) {
            registered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity owner, Bundle saved) {}
                @Override public void onActivityStarted(Activity owner) {}
                @Override public void onActivityResumed(Activity owner) {}
                @Override public void onActivityPaused(Activity owner) {}
                @Override public void onActivityStopped(Activity owner) {}
                @Override public void onActivitySaveInstanceState(Activity owner, Bundle out) {}
                // Runs for every activity in the app. destroy filters plugin activities, and an
                // activity without a session only has its options destroyed.
                @Override public void onActivityDestroyed(Activity owner) { destroy(owner); }
            });
        }
        try {
            Object player = NativeVodBridge.get(activity, "player");
            // With no player yet nothing is installed, and a later install call can try again.
            if (player == null) return;
            PluginPlaybackActivity current = NativeVodBridge.sessions.get(activity);
            if (current != null && VodPlayerOptions.ALL.containsKey(activity)) {
                // Preserve this dock/subtitle session and rebind only the new engine.
                current.player = player;
                return;
            }
            JSONObject legacy = new JSONObject().put("_legacySession", true)
                .put("name", ((TextView) NativeVodBridge.get(activity, "txt_name")).getText());
            String mediaUrl;
            // Tries cont_url, then contentUrl, then "". A missing or null field goes on to the next.
            try { mediaUrl = NativeVodBridge.get(activity, "cont_url").toString(); }
            catch (Exception ignored) { try { mediaUrl = NativeVodBridge.get(activity, "contentUrl").toString(); } catch (Exception nested) { mediaUrl = ""; } }
            JSONObject stream = new JSONObject().put("url", mediaUrl).put("name", "Playlist VOD");
            PluginSource source = new PluginSource("Playlist", stream);
            ArrayList<PluginSource> sources = new ArrayList<>();
            sources.add(source);
            // VodSources.direct builds the options from the legacy description and the single
            // source, which is also the only entry in the list.
            JSONObject options = VodSources.direct(activity, legacy, source, sources);
            PluginPlaybackActivity session = new PluginPlaybackActivity();
            session.nativeHost = activity;
            session.player = player;
            session.mediaUrl = mediaUrl;
            // The status label is 48dp tall, centred over the content frame, and starts hidden.
            session.status = PluginUi.label(activity, "", 16);
            session.status.setGravity(Gravity.CENTER);
            session.status.setBackgroundColor(0xBB101827);
            session.status.setVisibility(View.GONE);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(session.status,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PluginUi.dp(activity, 48), Gravity.CENTER));
            session.embeddedAction = () -> GlassTracks.show(activity, 3, "Subtitle language");
            ((View) NativeVodBridge.get(activity, "btn_sub")).setOnClickListener(v -> {
                try {
                    // The player is re-read at click time so a player swapped in by the rebind
                    // path above is used.
                    session.player = NativeVodBridge.get(activity, "player"); session.subtitleMenu();
                } catch (Exception ignored) { }
            });
            // Once stored, and once VodPlayerOptions.ALL holds the activity, later install calls
            // take the rebind-only path.
            NativeVodBridge.sessions.put(activity, session);
            VodPlayerOptions.bind(activity, options);
        } catch (Exception error) {
            Log.w("SupremeVOD", "Playlist control dock unavailable", error);
        }
    }

    /**
     * Marks the session released, drops its queued UI callbacks, and calls shutdownNow on the
     * subtitle executor, which also interrupts running tasks. It then clears the sidecar if one
     * exists.
     */
    public static void destroy(Activity activity) {
        if (NativeVodBridge.plugin(activity)) return;
        VodPlayerOptions.destroy(activity);
        PluginPlaybackActivity session = NativeVodBridge.sessions.remove(activity);
        if (session != null) {
            session.released = true;
            session.ui.removeCallbacksAndMessages(null);
            session.subtitlesNet.shutdownNow();
            if (session.sidecar != null) session.sidecar.clear();
        }
    }
}
