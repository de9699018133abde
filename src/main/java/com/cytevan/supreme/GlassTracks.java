/*
 * Lists the player's tracks of one type as glass cards and applies the chosen one through
 * reflection on the ExoPlayer track selection API. show always puts Automatic and Off first, then
 * adds one card for each supported track in the groups of the requested type. If reading the
 * tracks throws, an inert notice card is appended instead. Every card action calls apply, which
 * rebuilds the player's track selection parameters with that type's overrides cleared, its
 * disabled flag set and, optionally, an override for a single track.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Track picker for the native player, presented as glass cards and applied
 * through the player's track selection parameters via reflection.
 */
public final class GlassTracks {

    /**
     * Delegates reflective calls by method name to SettingsLayouts.
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        return SettingsLayouts.invoke(target, name, args);
    }

    public static void show(Activity activity, int trackType, String title) {
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        entries.add(new GlassCards.Entry("Automatic", "Use the player's preferred track",
                false, () -> apply(activity, trackType, null, -1, false)));
        entries.add(new GlassCards.Entry("Off", "Disable this track type",
                false, () -> apply(activity, trackType, null, -1, true)));
        try {
            Object player = NativeVodBridge.get(activity, "player");
            Object tracks = PluginPlaybackActivity.invoke(player, "com.google.android.exoplayer2.Player",
                    "getCurrentTracks", new Class<?>[0]);
            for (Object group : (List<?>) invoke(tracks, "getGroups")) {
                // Groups whose type differs from the requested one are skipped.
                if (((Number) invoke(group, "getType")).intValue() != trackType) continue;
                Object trackGroup = invoke(group, "getMediaTrackGroup");
                // Reads the track group's public length field reflectively.
                int count = trackGroup.getClass().getField("length").getInt(trackGroup);
                for (int i = 0; i < count; i++) {
                    // Unsupported tracks are skipped, and any result other than Boolean.TRUE
                    // counts as unsupported.
                    if (!Boolean.TRUE.equals(invoke(group, "isTrackSupported", i))) continue;
                    Object format = invoke(group, "getTrackFormat", i);
                    String language = String.valueOf(format.getClass().getField("language").get(format));
                    // String.valueOf turns a null language into "null", which falls back to a
                    // 1-based label; for example, i = 0 gives "Track 1". Otherwise the language is
                    // shown by its English display name.
                    String label = language.equals("null") ? "Track " + (i + 1)
                            : new Locale(language).getDisplayLanguage(Locale.ENGLISH);
                    String codec = String.valueOf(format.getClass().getField("codecs").get(format));
                    boolean selected = Boolean.TRUE.equals(invoke(group, "isTrackSelected", i));
                    // The loop index is copied into an effectively final variable so the lambda
                    // can capture it.
                    int index = i;
                    entries.add(new GlassCards.Entry(label,
                            codec.equals("null") ? "Native player track" : codec, selected,
                            () -> apply(activity, trackType, trackGroup, index, false)));
                }
            }
        } catch (Exception ex) {
            entries.add(new GlassCards.Entry("No embedded tracks available",
                    "Online subtitle files can be selected from Subtitles.", false, null));
        }
        GlassCards.Modal modal = GlassCards.modal(activity, title, "Choose a native player track.", entries);
        modal.show();
    }

    static void apply(Activity activity, int trackType, Object group, int index, boolean disabled) {
        try {
            // For type 3, the session's request counter is bumped, its status view is hidden and
            // its sidecar is cleared before the player is touched. This happens even if the
            // selection later fails.
            if (trackType == 3) {
                PluginPlaybackActivity playback = NativeVodBridge.sessions.get(activity);
                if (playback != null) {
                    playback.subtitleRequest++;
                    if (playback.status != null) playback.status.setVisibility(View.GONE);
                    if (playback.sidecar != null) playback.sidecar.clear();
                }
            }
            Object player = NativeVodBridge.get(activity, "player");
            Object parameters = PluginPlaybackActivity.invoke(player, "com.google.android.exoplayer2.Player",
                    "getTrackSelectionParameters", new Class<?>[0]);
            Object builder = invoke(parameters, "buildUpon");
            // Earlier overrides of this type are cleared first, so Automatic (not disabled, no
            // override) truly falls back to the player's default choice.
            invoke(builder, "clearOverridesOfType", trackType);
            invoke(builder, "setTrackTypeDisabled", trackType, disabled);
            if (group != null) {
                Class<?> overrideClass = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionOverride");
                Class<?> groupClass = Class.forName("com.google.android.exoplayer2.source.TrackGroup");
                // The override pins exactly one track index within the chosen group.
                invoke(builder, "setOverrideForType", overrideClass.getConstructor(groupClass, List.class)
                        .newInstance(group, Collections.singletonList(index)));
            }
            Object updated = invoke(builder, "build");
            // The setter is looked up with its explicit parameter type, because the built object
            // is passed as a plain Object.
            PluginPlaybackActivity.invoke(player, "com.google.android.exoplayer2.Player",
                    "setTrackSelectionParameters",
                    new Class<?>[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},
                    updated);
        } catch (Exception ex) {
            // Any reflection or player failure ends here and shows a short toast instead of
            // propagating.
            Toast.makeText(activity, "This track could not be selected", Toast.LENGTH_SHORT).show();
        }
    }
}
