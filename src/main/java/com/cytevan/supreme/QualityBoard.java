/*
 * Builds a quality chooser in the activity body with a back button, the title, three quality
 * badges and a status line, all fed by a source session for one video. Picking a badge asks the
 * session for that quality. The session calls refresh through its listener, and refresh relabels
 * the badges and the message. Once the chosen quality has verified links and the window has focus,
 * refresh opens playback a single time with the first verified link. close must be called to
 * detach the listener, and resume keeps a board that is shown again from opening playback by
 * itself.
 */
package com.cytevan.supreme;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class QualityBoard {
    final StremioActivity activity;
    /**
     * Checked by activity.alive in refresh, so a listener callback for a board that has been
     * replaced changes nothing.
     */
    final int generation;
    final VodSources.Session session;
    Button back;
    /**
     * Slot 0 is never filled, so that slots 1 to 3 use the same indices as SourceInfo.QUALITIES.
     */
    final Button[] badges = new Button[4];
    final TextView message;
    final Runnable update;
    /**
     * -1 means no choice yet, and refresh then stops after relabelling the badges.
     */
    int selected = -1;
    /**
     * Stops repeated launches while the same selection keeps reporting verified links.
     */
    boolean opened;

    QualityBoard(StremioActivity activity, JSONObject metadata, String videoId, int generation) {
        this.activity = activity;
        this.generation = generation;
        // The session gets a copy of the add-on list taken when the board is built.
        session = VodSources.create(activity, metadata, videoId, new ArrayList<>(activity.addons));
        session.manifestsPending = activity.manifestsPending;
        back = activity.button(activity.series(metadata) ? "‹ Episodes" : "‹ " + ThemeKit.movieBox(activity),
                () -> activity.sourceBack());
        back.setId(View.generateViewId());
        activity.body.addView(back, new LinearLayout.LayoutParams(activity.dp(160), activity.dp(38)));
        activity.body.addView(activity.label(metadata.optString("name", "Video"), 28));
        activity.body.addView(activity.label("Choose quality", 18));

        LinearLayout row = new LinearLayout(activity);
        row.setBaselineAligned(false);
        row.setPadding(0, activity.dp(25), 0, activity.dp(18));
        activity.body.addView(row);
        for (int quality = 1; quality < 4; quality++) {
            // Each loop pass needs its own effectively-final copy for the click lambda.
            int value = quality;
            Button badge = activity.button(SourceInfo.QUALITIES[quality], () -> select(value));
            badge.setId(View.generateViewId());
            badge.setTextSize(30);
            badge.setTypeface(null, android.graphics.Typeface.BOLD);
            badge.setContentDescription("Play " + SourceInfo.QUALITIES[quality]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(120), 1);
            params.setMargins(activity.dp(7), 0, activity.dp(7), 0);
            row.addView(badge, params);
            badges[quality] = badge;
        }
        for (int quality = 1; quality < 4; quality++) {
            // Left and right are clamped at the ends: badge 1's left focus is itself and badge 3's
            // right is itself. Up always goes to back, and down stays on the badge.
            badges[quality].setNextFocusLeftId(badges[Math.max(1, quality - 1)].getId());
            badges[quality].setNextFocusRightId(badges[Math.min(3, quality + 1)].getId());
            badges[quality].setNextFocusUpId(back.getId());
            badges[quality].setNextFocusDownId(badges[quality].getId());
        }
        // Pressing down from back lands on the first badge.
        back.setNextFocusDownId(badges[1].getId());
        message = activity.label("Playback starts with the first working link. Backups are checked while you watch.", 15);
        activity.body.addView(message);

        // The same Runnable instance is kept so that close can pass it to unlisten.
        update = () -> refresh();
        session.listen(update);
        badges[1].requestFocus();
        // Labels the badges before the session has reported anything.
        refresh();
    }

    void select(int quality) {
        selected = quality;
        // Clearing opened lets a new selection launch playback even after an earlier one did.
        opened = false;
        session.request(quality);
        refresh();
    }

    void refresh() {
        if (!activity.alive(generation)) return;
        for (int quality = 1; quality < 4; quality++) {
            java.util.ArrayList<PluginSource> verified = session.verified(quality);
            String text = SourceInfo.QUALITIES[quality];
            // Connecting shows only on the selected badge while it is still searching, while
            // Unavailable shows on any badge that is exhausted with no verified link.
            if (selected == quality && verified.isEmpty() && !session.exhausted(quality)) text += "\nConnecting…";
            else if (session.exhausted(quality) && verified.isEmpty()) text += "\nUnavailable";
            badges[quality].setText(text);
            // Two-line labels drop from size 30 to 24 so that they fit.
            badges[quality].setTextSize(text.contains("\n") ? 24 : 30);
        }
        if (selected < 0) return;
        java.util.ArrayList<PluginSource> verified = session.verified(selected);
        if (!verified.isEmpty()) message.setText(SourceInfo.QUALITIES[selected] + " ready · " + verified.size() + " verified links. Press OK to play.");
        // Without window focus opened stays false, so the next refresh after focus returns does
        // the launch.
        if (!verified.isEmpty() && !opened && activity.hasWindowFocus()) {
            opened = true;
            // The first verified link is played, and the whole verified list is passed along and
            // copied into currentSources as backups.
            PluginSource best = verified.get(0);
            activity.currentSources.clear(); activity.currentSources.addAll(verified);
            PluginPlaybackActivity.open(activity, session.meta, new PluginSource(best.provider, session.export(best, selected)), verified);
        } else if (verified.isEmpty()) {
            // Exhausted takes priority over providers still loading, which takes priority over the
            // plain searching message.
            message.setText(session.exhausted(selected)
                    ? "No working " + SourceInfo.QUALITIES[selected] + " link was returned. Try another quality or title."
                    : session.manifestsPending > 0
                    ? "Providers are still loading. New links will be checked automatically…"
                    : "Finding a working " + SourceInfo.QUALITIES[selected] + " stream…");
        }
    }

    /**
     * Passes provider counts from an add-on on to the session.
     */
    void providersUpdated(StremioActivity.Addon addon, int count) { session.providersUpdated(addon, count); }

    void close() { session.unlisten(update); }

    /**
     * Setting opened before refreshing updates the labels after returning from playback without
     * launching the same selection again.
     */
    void resume() { opened = true; refresh(); }
}
