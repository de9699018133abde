/*
 * Builds the anime detail and catalog-browse screens inside StremioActivity. open shows an
 * AnimeSlayer button and one button per installed catalog whose name mentions anilibria. It then
 * looks up an authoritative anime meta on the network executor, falls back to catalogue searches,
 * and posts title buttons to the UI thread. Both screens take a new generation token and drop
 * their results once alive(token) reports that a newer screen has started.
 */
package com.cytevan.supreme;

import android.content.Intent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnimeProviders {
    static void open(final StremioActivity activity, final JSONObject meta) {
        // Incrementing generation invalidates the callbacks still pending from the previous
        // screen; each background step checks alive(token) before touching views.
        activity.detachSources(); final int token = ++activity.generation;
        activity.screen = "detail"; activity.selectedMeta = meta;
        if (activity.discoveryToolbar != null) activity.discoveryToolbar.setVisibility(android.view.View.GONE);
        activity.body.removeAllViews();
        activity.body.addView(activity.label(meta.optString("name", "Anime"), 24));
        final String query = meta.optString("_animeQuery", meta.optString("name"));
        activity.body.addView(activity.button("AnimeSlayer", () -> activity.startActivity(
                        new Intent(activity, AnimeSlayer136.class)
                                .putExtra("slayerQuery", query))),
                new LinearLayout.LayoutParams(-1, activity.dp(44)));
        activity.showStatus(); activity.status.setText("Finding anime in your installed Stremio add-ons…");
        // The same snapshot of the add-on list is used here and on the background thread, so
        // changes to activity.addons during the lookup don't affect it.
        final ArrayList<StremioActivity.Addon> installed = new ArrayList<>(activity.addons);
        for (final StremioActivity.Addon addon : installed) {
            if (!AppConfig.allows(addon, "series", true)) continue;
            JSONArray catalogs = addon.manifest.optJSONArray("catalogs");
            for (int i = 0; catalogs != null && i < catalogs.length(); i++) {
                final JSONObject catalog = catalogs.optJSONObject(i); if (catalog == null) continue;
                // The add-on name and catalog name are lowercased and searched together; only the
                // first matching catalog of each add-on gets a button.
                if ((addon.name + " " + catalog.optString("name")).toLowerCase(Locale.ROOT).contains("anilibria")) {
                    activity.body.addView(activity.button("Browse " + addon.name, () -> browse(activity, addon, catalog)),
                            new LinearLayout.LayoutParams(-1, activity.dp(44))); break;
                }
            }
        }
        activity.net.execute(() -> {
            ArrayList<JSONObject> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
            String detailId = meta.optString("id");
            // Only anilist ids try the add-on meta endpoints; the first add-on returning a meta
            // with at least one video wins and ends the loop.
            for (StremioActivity.Addon addon : installed) {
                if (!AppConfig.allows(addon, "series", true) || !detailId.startsWith("anilist:")
                        || !StremioActivity.resource(addon.manifest, "meta", "anime", detailId)) continue;
                try {
                    JSONObject authoritative = StremioActivity.fetch(addon.base + "/meta/anime/" + StremioActivity.enc(detailId) + ".json").optJSONObject("meta");
                    if (authoritative != null && authoritative.optJSONArray("videos") != null && authoritative.optJSONArray("videos").length() > 0) {
                        authoritative.put("_addon", addon.url);
                        if (!authoritative.has("type")) authoritative.put("type", "anime");
                        out.add(authoritative);
                        seen.add(authoritative.optString("type") + ":" + authoritative.optString("id"));
                        break;
                    }
                } catch (Exception ignored) {}
            }
            // The fallback searches anime, then series, then movie catalogues with the query,
            // removes duplicates by type:id and caps the list at 24, skipping searches that fail.
            if (out.isEmpty()) for (String type : new String[]{"anime", "series", "movie"}) {
                if (!activity.alive(token)) return;
                try { for (JSONObject item : activity.world.catalogue(installed, type, query, "All", "All"))
                        if (seen.add(item.optString("type") + ":" + item.optString("id")) && out.size() < 24) out.add(item);
                } catch (Exception ignored) {}
            }
            activity.ui.post(() -> {
                if (!activity.alive(token)) return;
                activity.status.setText(out.isEmpty() ? "No matching Stremio titles returned. AnimeSlayer is available above." : "Choose the matching title · streams use the native player");
                for (JSONObject item : out) {
                    String title = item.optString("name", "Anime"), year = item.optString("releaseInfo", item.optString("year"));
                    if (!year.isEmpty()) title += " · " + year;
                    activity.body.addView(activity.button(title, () -> activity.details(item)),
                            new LinearLayout.LayoutParams(-1, activity.dp(46)));
                }
            });
        });
    }

    /**
     * Lists one catalog of an add-on: fetches its metas in the background and shows up to 48 as
     * buttons, tagging each with the add-on url and, when missing, the catalog type.
     */
    static void browse(final StremioActivity activity, final StremioActivity.Addon addon, final JSONObject catalog) {
        final int token = ++activity.generation; activity.screen = "detail"; activity.body.removeAllViews();
        activity.body.addView(activity.label(addon.name, 24)); activity.showStatus(); activity.status.setText("Loading anime…");
        activity.net.execute(() -> { JSONArray metas = null;
            try { metas = StremioActivity.fetch(addon.base + "/catalog/" + StremioActivity.enc(catalog.optString("type"))
                    + "/" + StremioActivity.enc(catalog.optString("id")) + ".json").optJSONArray("metas"); } catch (Exception ignored) {}
            final JSONArray done = metas; activity.ui.post(() -> { if (!activity.alive(token)) return;
                activity.status.setText(done == null || done.length() == 0 ? "Catalogue unavailable. Try again later." : "Select an anime");
                // Null entries are skipped but still count toward the 48 limit, since i advances
                // for them too.
                for (int i = 0; done != null && i < done.length() && i < 48; i++) { JSONObject meta = done.optJSONObject(i); if (meta == null) continue;
                    try { meta.put("_addon", addon.url); if (!meta.has("type")) meta.put("type", catalog.optString("type")); } catch (Exception ignored) {}
                    activity.body.addView(activity.button(meta.optString("name", "Anime"), () -> activity.details(meta)),
                            new LinearLayout.LayoutParams(-1, activity.dp(44))); } }); });
    }
}
