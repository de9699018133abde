package com.fenvozo.livestore.helper;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Texts of the live info bar's badges: the resolution label ("1920x1080 FHD", "3840x2160 4K HDR")
 * and the technical details line ("H.264 • 4.2 Mbps • 25 fps • 1:05"). The label's quality word
 * is 4K, FHD, HD or SD, followed by HDR for PQ or HLG video.
 */
public class LiveResolutionLabelHelper {

    /** "WxH TIER[ HDR]", or "" while the size is unknown. */
    public static String format(int width, int height, Format format) {
        if (width <= 0 || height <= 0) return "";
        String label = width + "x" + height + " " + tier(width, height);
        if (isHdr(format)) label += " HDR";
        return label;
    }

    /**
     * The label for what the player shows: its rendered video size, else the size the format
     * announces. "" without a player or a size.
     */
    public static String formatResolutionForPlayer(Player player, Format format) {
        int width = 0;
        int height = 0;
        if (player != null) {
            VideoSize size = player.getVideoSize();
            width = size.width;
            height = size.height;
        }
        if ((width <= 0 || height <= 0) && format != null) {
            width = format.width;
            height = format.height;
        }
        return format(width, height, format);
    }

    /**
     * Codec, bitrate, frame rate and time since the stream started, joined by " • ". Measured
     * values win; the format's own bitrate and frame rate fill in until there are measurements.
     * Parts that are unknown are left out, and without a player the line is empty.
     *
     * @param bitsPerSec         measured bitrate, 0 when unknown
     * @param fps                measured frame rate, 0 when unknown
     * @param startedAtElapsedMs SystemClock.elapsedRealtime() when the stream started, 0 when unknown
     */
    public static String formatDetails(Player player, Format format, long bitsPerSec, float fps, long startedAtElapsedMs) {
        if (player == null) return "";
        List<String> parts = new ArrayList<>();
        String codec = codecName(format);
        if (!codec.isEmpty()) parts.add(codec);

        long bitrate = bitsPerSec > 0 ? bitsPerSec : format != null && format.bitrate > 0 ? format.bitrate : 0;
        if (bitrate >= 1_000_000L) parts.add(String.format(Locale.US, "%.1f Mbps", bitrate / 1_000_000f));
        else if (bitrate > 0) parts.add(String.format(Locale.US, "%d kbps", Math.max(1, bitrate / 1000)));

        float rate = fps > 0 ? fps : format != null && format.frameRate > 0 ? format.frameRate : 0;
        if (rate > 0) parts.add(Math.round(rate) + " fps");

        if (startedAtElapsedMs > 0) {
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - startedAtElapsedMs) / 1000);
            parts.add(seconds >= 3600
                    ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
        return String.join(" \u2022 ", parts);
    }

    /** From the larger side's class: 2160p 4K, 1080p FHD, 720p HD, anything smaller SD. */
    private static String tier(int width, int height) {
        if (width >= 3840 || height >= 2160) return "4K";
        if (width >= 1920 || height >= 1080) return "FHD";
        if (width >= 1280 || height >= 720) return "HD";
        return "SD";
    }

    private static boolean isHdr(Format format) {
        return format != null && format.colorInfo != null
                && (format.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084
                || format.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG);
    }

    private static String codecName(Format format) {
        if (format == null || format.sampleMimeType == null) return "";
        switch (format.sampleMimeType) {
            case MimeTypes.VIDEO_H264: return "H.264";
            case MimeTypes.VIDEO_H265: return "H.265";
            case MimeTypes.VIDEO_MPEG2: return "MPEG-2";
            case MimeTypes.VIDEO_AV1: return "AV1";
            case MimeTypes.VIDEO_VP9: return "VP9";
            case MimeTypes.VIDEO_VP8: return "VP8";
            case MimeTypes.VIDEO_DOLBY_VISION: return "Dolby Vision";
            default:
                String mime = format.sampleMimeType;
                return mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.US);
        }
    }
}
