/*
 * Derives display labels and grouping keys from a PluginSource by searching its info text and
 * stream JSON. raw() joins every text field so the regex helpers can scan them together.
 * resolution and quality bucket a source into a QUALITIES index. bytes, size and filename extract
 * the file size and name, and copyKey and releaseKey combine these into identity strings. details
 * builds the secondary line on a card.
 */
package com.cytevan.supreme;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SourceInfo {
    /**
     * Indices 0 to 3 match resolution() results, and index 4 is used when none is found.
     */
    public static final String[] QUALITIES = {"SD","HD","FHD","4K","Unspecified"};
    /**
     * Newlines are flattened so each pattern sees one line.
     */
    static String raw(PluginSource source){JSONObject hints=source.stream.optJSONObject("behaviorHints");return (source.info+" "+source.stream.optString("filename")+" "+source.stream.optString("fileName")+" "+(hints==null?"":hints.optString("filename")+" "+hints.optString("bingeGroup"))).replace('\n',' ');}
    /**
     * Underscores count as word characters for \b, so "x_1080p_x" matches 1080p only after this
     * replacement.
     */
    static boolean has(String text,String expression){return Pattern.compile(expression,Pattern.CASE_INSENSITIVE).matcher(text.replace('_',' ')).find();}
    /**
     * A stored _resolvedQuality from 0 to 3 wins. Otherwise the text is checked from the highest
     * tier down, so text with both "2160p" and "HD" yields 3.
     */
    static int resolution(PluginSource source){int resolved=source.stream.optInt("_resolvedQuality",-1);if(resolved>=0&&resolved<=3)return resolved;String text=raw(source);if(has(text,"\\b(2160p?|4k|uhd)\\b"))return 3;if(has(text,"\\b(1080[pi]?|fhd|full[ ._-]*hd)\\b"))return 2;if(has(text,"\\b(720p?|hd)\\b"))return 1;if(has(text,"\\b(480p?|576p?|360p?|sd)\\b"))return 0;return -1;}
    /**
     * HDR and Dolby Vision tags return -1 before the resolution check, and an unknown resolution
     * maps to 4.
     */
    public static int quality(PluginSource source){String text=raw(source);if(has(text,"\\b(hdr(?:10\\+?)?|dolby[ ._-]*vision|dovi|dv)\\b"))return -1;int detected=resolution(source);return detected<0?4:detected;}
    static String codec(PluginSource source){String text=raw(source);if(has(text,"\\bav1\\b"))return "AV1";if(has(text,"\\b(hevc|x265|h[ ._-]?265)\\b"))return "HEVC";return has(text,"\\b(avc|x264|h[ ._-]?264)\\b")?"H.264":"";}
    /**
     * JSON fields are tried in order, then a size in the text: "1,5 GB" gives 1.5e9 and "700 MiB"
     * gives 734003200. The result is 0 when nothing is found.
     */
    public static long bytes(PluginSource source){JSONObject hints=source.stream.optJSONObject("behaviorHints");long value=source.stream.optLong("_verifiedBytes");if(value<=0)value=hints==null?0:hints.optLong("videoSize");if(value<=0)value=source.stream.optLong("videoSize",source.stream.optLong("fileSize",source.stream.optLong("size")));if(value<=0)value=source.stream.optLong("_verifiedBytes");if(value<=0){Matcher match=Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(GiB|GB|MiB|MB|TB)",Pattern.CASE_INSENSITIVE).matcher(raw(source));if(match.find()){try{double number=Double.parseDouble(match.group(1).replace(',','.'));String unit=match.group(2).toUpperCase(Locale.ROOT);value=(long)(number*(unit.equals("TB")?1e12:unit.equals("GIB")?1073741824d:unit.equals("GB")?1e9:unit.equals("MIB")?1048576d:1e6));}catch(Exception ignored){}}}return value;}
    /**
     * Units are decimal: 1500000000 bytes shows as "1.50 GB".
     */
    public static String size(PluginSource source){long value=bytes(source);if(value<=0)return "Size unavailable";if(value>=1_000_000_000L)return String.format(Locale.US,"%.2f GB",value/1e9d);if(value>=1_000_000L)return String.format(Locale.US,"%.1f MB",value/1e6d);return String.format(Locale.US,"%.0f KB",value/1e3d);}
    /**
     * Falls back to the first info line that ends in a video extension.
     */
    static String filename(PluginSource source){JSONObject hints=source.stream.optJSONObject("behaviorHints");String value=source.stream.optString("filename",source.stream.optString("fileName",hints==null?"":hints.optString("filename")));if(!value.isEmpty())return value;Matcher match=Pattern.compile("([^\\r\\n]+\\.(?:mkv|mp4|avi|webm))",Pattern.CASE_INSENSITIVE).matcher(source.info);return match.find()?match.group(1).trim():"";}
    /**
     * The same file name and size from two providers produce the same key; without a name, the URL
     * is the key.
     */
    static String copyKey(PluginSource source){String file=filename(source);return file.isEmpty()?source.stream.optString("url"):file.toLowerCase(Locale.ROOT)+"|"+bytes(source);}
    /**
     * A size over 20 MB outranks the normalized name. Quality 2 with 4000000000 bytes gives
     * "2:bytes:4000000000".
     */
    static String releaseKey(PluginSource source){long actualBytes=source.stream.optLong("_verifiedBytes",bytes(source));String file=filename(source).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","");String fingerprint=actualBytes>20_000_000L?"bytes:"+actualBytes:!file.isEmpty()?"file:"+file:"url:"+source.stream.optString("url");return quality(source)+":"+fingerprint;}
    /**
     * Produces a line such as "FHD · HEVC · WEB"; BluRay takes precedence over WEB.
     */
    static String details(PluginSource source){int detected=resolution(source);String result=detected>=0?QUALITIES[detected]:"Quality unspecified";String codec=codec(source);if(!codec.isEmpty())result+=" · "+codec;String text=raw(source);if(has(text,"blu[ ._-]?ray"))result+=" · BluRay";else if(has(text,"\\bweb(?:-?dl|rip)?\\b"))result+=" · WEB";return result;}
}
