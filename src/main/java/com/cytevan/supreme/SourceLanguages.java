/*
 * Decides whether a stream, or the tracks loaded in a player, carries English or German audio
 * (Japanese too when allowed), and sets those languages as player preferences. code turns language
 * tags and names into short codes, and allowed checks a code against the accepted set. accepts
 * (stream JSON) and tracksAllowed (player tracks) both build on allowed. accepts trusts explicit
 * language tags first and falls back to scanning the stream's text fields. The player object is
 * reached only through reflection.
 */
package com.cytevan.supreme;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceLanguages {
    /**
     * Lowercases and turns underscores into hyphens, then maps by prefix: "en_US" becomes "en" and
     * "ger" becomes "de". Any other value, such as "fr-CA", comes back as "fr-ca", normalized but
     * not mapped. Because matching is by prefix, any value starting with "de" or "ja" is mapped
     * too.
     */
    static String code(String value) {
        String language = value.toLowerCase(Locale.ROOT).replace('_', '-');
        if (language.startsWith("en") || language.equals("english")) return "en";
        if (language.startsWith("de") || language.equals("ger") || language.equals("german")) return "de";
        if (language.startsWith("ja") || language.equals("jpn") || language.equals("japanese")) return "ja";
        return language;
    }

    /**
     * Joins id, the video string, type and genres into one lowercase string, so a match in any
     * field counts; e.g. an id "kitsu:123" or genres containing "Anime" return true.
     */
    static boolean anime(JSONObject source, String video) {
        String value = (source.optString("id") + " " + video + " "
                + source.optString("type") + " " + source.optString("genres")).toLowerCase(Locale.ROOT);
        return value.contains("kitsu:") || value.contains("anilist:")
                || value.contains("mal:") || value.contains("anime");
    }

    /**
     * Goes through code first, so regional tags like "de-AT" pass; "ja" passes only when
     * japaneseAllowed is true.
     */
    static boolean allowed(String code, boolean japaneseAllowed) {
        String lang = code(code);
        return lang.equals("en") || lang.equals("de") || (japaneseAllowed && lang.equals("ja"));
    }

    static boolean accepts(JSONObject stream, boolean japaneseAllowed) {
        // The plural key wins; the singular audioLanguage is read only when audioLanguages is
        // absent.
        Object languages = stream.opt("audioLanguages");
        if (languages == null) languages = stream.opt("audioLanguage");
        if (languages != null) {
            // A single value is wrapped in an array so both shapes go through the same loop.
            JSONArray items = languages instanceof JSONArray
                    ? (JSONArray) languages : new JSONArray().put(languages);
            boolean wrongTaggedLanguage = false;
            for (int index = 0; index < items.length(); index++) {
                String language = items.optString(index, "");
                // Empty and "und" entries say nothing either way and are skipped.
                if (language.equals("und") || language.isEmpty()) {
                    continue;
                }
                // One allowed tag is enough, even if other tags are foreign.
                if (allowed(language, japaneseAllowed)) {
                    return true;
                }
                wrongTaggedLanguage = true;
            }
            // Rejects only when every meaningful tag was foreign; if all entries were empty or
            // "und", control falls through to the text scan.
            if (wrongTaggedLanguage) {
                return false;
            }
        }
        JSONObject hints = stream.optJSONObject("behaviorHints");
        // Underscores become spaces, so a name like "Movie_ENG_1080p" exposes "eng" as a delimited
        // token.
        String text = (stream.optString("name") + " " + stream.optString("title") + " "
                + stream.optString("description") + " " + stream.optString("filename") + " "
                + (hints == null ? "" : hints.optString("filename"))).toLowerCase(Locale.ROOT)
                .replace('_', ' ');
        // Language words must sit between the start or end of the text and a separator character,
        // so "eng" inside "length" does not count. Fixed Unicode sequences also count.
        boolean english = text.contains("\uD83C\uDDEC\uD83C\uDDE7")
                || text.contains("\uD83C\uDDFA\uD83C\uDDF8")
                || text.contains("\uD83C\uDDE9\uD83C\uDDEA")
                || Pattern.compile("(?i)(?:^|[ .\\[\\](){}+,-])(?:eng|english|ger|german|deu|deutsch)"
                + "(?:$|[ .\\[\\](){}+,-])").matcher(text).find();
        // Japanese uses \b word boundaries instead and is looked for only when allowed.
        boolean japanese = japaneseAllowed && (text.contains("\uD83C\uDDEF\uD83C\uDDF5")
                || Pattern.compile("(?i)\\b(?:jpn|jap|japanese)\\b").matcher(text).find());
        // Positive hints win over foreign ones, so a name with both "eng" and "ita" passes.
        if (english || japanese) {
            return true;
        }
        boolean foreign = text.contains("\uD83C\uDDEE\uD83C\uDDF9")
                || text.contains("\uD83C\uDDEA\uD83C\uDDF8")
                || text.contains("\uD83C\uDDF7\uD83C\uDDFA")
                || text.contains("\uD83C\uDDEB\uD83C\uDDF7")
                        || Pattern.compile("(?i)(?:^|[ .\\[\\](){}+,-])(?:ita|italian|italiano|spa|spanish"
                                + "|esp|latino|mxdub|rus|russian|french|fra|fre|vostfr|truefrench|hindi|hin|tamil|telugu)"
                        + "(?:$|[ .\\[\\](){}+,-])").matcher(text).find();
        // Text with no hint at all is accepted; only a recognized foreign marker without any
        // accepted marker rejects.
        return !foreign;
    }

    /**
     * Each array is cast to Object so reflective invoke passes it as one argument instead of
     * spreading it as varargs. Subtitle preference is English and German regardless of the flag.
     */
    static void preferences(Object player, boolean japaneseAnime) throws Exception {
        player.getClass().getMethod("setPreferredAudioLanguages", String[].class).invoke(player,
                (Object) (japaneseAnime ? new String[]{"en", "de", "ja"} : new String[]{"en", "de"}));
        player.getClass().getMethod("setPreferredTextLanguages", String[].class).invoke(player,
                (Object) new String[]{"en", "de"});
    }

    /**
     * Walks every supported track in groups whose type is 1 and reads each format's language field
     * by reflection. Returns true as soon as one allowed language appears; otherwise returns false
     * only if some track had a disallowed tag. For example, tracks [fr, und] give false, while
     * [und] or no tracks give true.
     */
    static boolean tracksAllowed(Object player, boolean japaneseAnime) throws Exception {
        Object tracks = PluginPlaybackActivity.invoke(player, "com.google.android.exoplayer2.Player",
                "getCurrentTracks", new Class[0]);
        boolean tagged = false;
        boolean disqualified = false;
        for (Object group : (List<?>) SettingsLayouts.invoke(tracks, "getGroups")) {
            if (((Number) SettingsLayouts.invoke(group, "getType")).intValue() != 1) {
                continue;
            }
            Object mediaGroup = SettingsLayouts.invoke(group, "getMediaTrackGroup");
            int length = mediaGroup.getClass().getField("length").getInt(mediaGroup);
            for (int index = 0; index < length; index++) {
                if (!Boolean.TRUE.equals(SettingsLayouts.invoke(group, "isTrackSupported", index))) {
                    continue;
                }
                Object format = SettingsLayouts.invoke(group, "getTrackFormat", index);
                Object language = format.getClass().getField("language").get(format);
                if (language == null || language.toString().equals("und")
                        || language.toString().isEmpty()) {
                    tagged = true;
                    continue;
                }
                tagged = true;
                if (allowed(language.toString(), japaneseAnime)) {
                    return true;
                }
                disqualified = true;
            }
        }
        return !tagged || !disqualified;
    }

}
