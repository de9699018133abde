/*
 * Shows a modal listing downloadable subtitle files for one saved language, grouped from the
 * player's availableSubtitles. show builds the modal's tools and a first render, then subscribes
 * render to the VOD session so new provider results appear while the modal is open, and
 * unsubscribes when it closes. choose opens a language picker that saves the pick and calls show
 * again for a new modal. render compares a signature made from the language and its row count, and
 * skips rebuilding when neither has changed.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubtitlePanel {
    final PluginPlaybackActivity player;
    final Activity activity;
    GlassCards.Modal modal;
    Runnable listener;
    /**
     * Language code restored from the supreme_vod_ui preferences; it stays empty until a language
     * is picked.
     */
    String chosen;
    VodSources.Session session;
    /**
     * Signature of the last rendered list; MIN_VALUE makes the next render build.
     */
    int signature = Integer.MIN_VALUE;

    SubtitlePanel(PluginPlaybackActivity owner) {
        player = owner;
        activity = owner.host();
        chosen = activity.getSharedPreferences("supreme_vod_ui", Activity.MODE_PRIVATE)
            .getString("subtitle_language", "");
        VodPlayerOptions options = VodPlayerOptions.ALL.get(activity);
        // Without player options there is no session, so the list is built once and never updates
        // live.
        session = options == null ? null : options.session;
    }

    static void open(PluginPlaybackActivity player) {
        new SubtitlePanel(player).show();
    }

    /**
     * Groups usable subtitles by language code, sorted by the TreeMap. Entries that are not
     * objects, not web URLs or already failed are skipped, and URLs that differ only after '#'
     * count once, e.g. of a.srt#1 and a.srt#2 only the first is kept.
     */
    TreeMap<String, ArrayList<JSONObject>> languages() {
        TreeMap<String, ArrayList<JSONObject>> grouped = new TreeMap<>();
        HashSet<String> seen = new HashSet<>();
        JSONArray subtitles = player.availableSubtitles;
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject subtitle = subtitles.optJSONObject(i);
            if (subtitle == null) continue;
            String url = subtitle.optString("url");
            if (!PluginPlaybackActivity.web(url) || player.failedSubtitles.contains(url)) continue;
            if (!seen.add(url.split("#", 2)[0])) continue;
            String language = PluginPlaybackActivity.language(subtitle);
            if (!grouped.containsKey(language)) grouped.put(language, new ArrayList<>());
            grouped.get(language).add(subtitle);
        }
        return grouped;
    }

    void show() {
        modal = new GlassCards.Modal(activity, "Subtitles", chosen.isEmpty()
            ? "Choose a language, then select a subtitle file."
            : "Results for " + PluginPlaybackActivity.languageName(chosen));
        modal.tool("Language: " + (chosen.isEmpty() ? "Select ▾"
            : PluginPlaybackActivity.languageName(chosen) + " ▾"), this::choose);
        modal.tool("Adjust subtitles", () -> SubtitleAppearance.open(player));
        modal.tool("Off", () -> {
            // Bumps the player's subtitle request counter before clearing the current subtitle.
            player.subtitleRequest++;
            if (player.status != null) player.status.setVisibility(View.GONE);
            try {
                player.applySubtitle(null, "", "");
            } catch (Exception ignored) {}
        });
        modal.tool("Embedded", () -> GlassTracks.show(activity, 3, "Embedded subtitle language"));
        // Each new modal starts empty, so its first render always builds the list.
        signature = Integer.MIN_VALUE;
        render();
        if (session != null) {
            listener = this::render;
            session.listen(listener);
            // Unsubscribes on close, so a closed modal is no longer re-rendered.
            modal.onClose = () -> session.unlisten(listener);
        }
        modal.show();
    }

    void choose() {
        TreeMap<String, ArrayList<JSONObject>> grouped = languages();
        // English and Arabic are always offered, even with no results yet, and are then labeled as
        // waiting.
        if (!grouped.containsKey("en")) grouped.put("en", new ArrayList<>());
        if (!grouped.containsKey("ar")) grouped.put("ar", new ArrayList<>());
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        for (String code : grouped.keySet()) {
            entries.add(new GlassCards.Entry(PluginPlaybackActivity.languageName(code),
                grouped.get(code).isEmpty() ? "Waiting for subtitle providers"
                : grouped.get(code).size() + " subtitle options",
                code.equals(chosen), () -> {
                    chosen = code;
                    activity.getSharedPreferences("supreme_vod_ui", Activity.MODE_PRIVATE)
                        .edit().putString("subtitle_language", chosen).apply();
                    // Opens a new results modal for the saved language.
                    show();
                }));
        }
        GlassCards.modal(activity, "Subtitle language", "Select the language to load its results.", entries).show();
    }

    void render() {
        // Skips the render when no modal exists yet or the player has been released.
        if (modal == null || player.released) return;
        ArrayList<JSONObject> rows = languages().get(chosen);
        // Only a change of language or of row count changes this value, e.g. en with 3 rows keeps
        // the same signature until a fourth row arrives.
        int next = chosen.hashCode() * 31 + (rows == null ? 0 : rows.size());
        if (signature == next) return;
        signature = next;
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        if (chosen.isEmpty()) {
            entries.add(new GlassCards.Entry("Select a language above",
                "Subtitle results will appear here.", false, null));
        } else if (rows != null && !rows.isEmpty()) {
            HashMap<String, Integer> counts = new HashMap<>();
            for (JSONObject subtitle : rows) {
                // The source label falls back from _provider to name to Subtitle, and counts
                // numbers the rows of each source, so two files from one source read 'X · 1' and
                // 'X · 2'.
                String source = subtitle.optString("_provider", subtitle.optString("name", "Subtitle"));
                int ordinal = counts.containsKey(source) ? counts.get(source) + 1 : 1;
                counts.put(source, ordinal);
                String detail = subtitle.optString("release", subtitle.optString("fileName",
                    subtitle.optString("filename", "")));
                // With no release or file name given, the detail line shows the language name
                // instead.
                if (detail.isEmpty()) detail = PluginPlaybackActivity.languageName(chosen) + " subtitle file";
                entries.add(new GlassCards.Entry(source + " · " + ordinal, detail, false,
                    () -> player.downloadSubtitle(subtitle)));
            }
        } else {
            entries.add(new GlassCards.Entry("No " + PluginPlaybackActivity.languageName(chosen) + " results yet",
                "Providers may still be loading. Choose another language if no results arrive.", false, null));
        }
        modal.entries(entries);
    }
}
