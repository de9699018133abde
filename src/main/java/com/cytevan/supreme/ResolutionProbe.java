/*
 * Estimates a stream's resolution tier from the first bytes at its URL, read with any request
 * headers from behaviorHints.proxyHeaders.request. All reads share one 4-second deadline. An HLS
 * playlist gives its largest RESOLUTION attribute, and an MP4 gives the width and height stored in
 * its tkhd boxes. When an MP4 head holds no usable tkhd, up to two more 4096-byte range reads
 * follow, at the end of a trak that runs past the buffer or at the next top-level box. Tiers run
 * from 0 to 3 and 4 means unknown, and only known tiers are written back into the stream JSON.
 */
package com.cytevan.supreme;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ResolutionProbe {

    static int resolve(JSONObject stream) {
        try {
            JSONObject hints = stream.optJSONObject("behaviorHints");
            JSONObject headerHints = hints == null ? null : hints.optJSONObject("proxyHeaders");
            JSONObject headers = headerHints == null ? null : headerHints.optJSONObject("request");
            // One deadline covers every read, and the extra range reads need more than 500 ms of
            // it left.
            long deadline = System.currentTimeMillis() + 4000;
            SourceProbe.Data first = SourceProbe.read(stream.optString("url"), headers, deadline);
            byte[] bytes = first.bytes;
            int resolution = quality(bytes);
            // An MP4 file starts with an ftyp box, whose type occupies bytes 4 to 7.
            boolean mp4 = bytes.length >= 8 && bytes[4] == 'f' && bytes[5] == 't'
                    && bytes[6] == 'y' && bytes[7] == 'p';
            long base = 0;
            for (int hop = 0; mp4 && resolution == 4 && hop < 2 && deadline - System.currentTimeMillis() > 500; hop++) {
                long next = nextTrack(bytes);
                // The box walk is tried only on the first hop, because only the first buffer
                // starts at file offset 0.
                if (next < 0 && hop == 0) next = remoteOffset(bytes, first.size);
                // Offsets found in a slice are relative to that slice, so base turns them into
                // absolute file offsets. For example, a trak ending at 51000 in the head gives the
                // range bytes=51000-55095.
                long target = base + next;
                // Stops when there is no offset, when it would not move forward, or when it points
                // at or past the reported file size.
                if (next < 0 || target <= base || target >= first.size) break;
                base = target;
                // Range ends are inclusive, so this asks for 4096 bytes, clamped to the last byte
                // of the file.
                long end = Math.min(first.size - 1, target + 4095);
                bytes = SourceProbe.readSlice(stream.optString("url"), headers, deadline,
                        "bytes=" + target + "-" + end, 4096).bytes;
                resolution = quality(bytes);
            }
            if (resolution < 4) {
                stream.put("_resolvedQuality", resolution);
                // Verified bytes are recorded only when the full length is known.
                if (first.size > 0) stream.put("_verifiedBytes", first.size);
            }
            return resolution;
        } catch (Exception ignored) { return 4; }
    }

    // Returns the end offset of a trak box that runs past the buffer, or -1.
    static long nextTrack(byte[] b) {
        for (int p = 4; p + 4 < b.length; p++) {
            if (b[p] != 't' || b[p + 1] != 'r' || b[p + 2] != 'a' || b[p + 3] != 'k') continue;
            int off = p - 4;
            long size = uint(b, off);
            // A trak that fits inside the buffer is skipped because quality has already scanned
            // its tkhd, and only one that runs past the end points to unread data.
            if (size >= 8 && off + size >= b.length) return off + size;
        }
        return -1;
    }

    static int quality(byte[] b) {
        // The bytes are decoded only to check for the #EXTM3U playlist header.
        String text = new String(b, StandardCharsets.UTF_8);
        int width = 0;
        int height = 0;
        // Width and height are maximized separately across all variants in the playlist.
        if (text.trim().startsWith("#EXTM3U")) {
            Matcher m = Pattern.compile("RESOLUTION=([0-9]+)x([0-9]+)",
                    Pattern.CASE_INSENSITIVE).matcher(text);
            while (m.find()) {
                width = Math.max(width, Integer.parseInt(m.group(1)));
                height = Math.max(height, Integer.parseInt(m.group(2)));
            }
        } else {
            // Scans for tkhd boxes and reads the fixed-point width/height at their end.
            for (int p = 4; p + 8 < b.length; p++) {
                if (b[p] != 't' || b[p + 1] != 'k' || b[p + 2] != 'h' || b[p + 3] != 'd') continue;
                int off = p - 4;
                long size = uint(b, off);
                // Boxes shorter than 84 bytes, or running past the buffer, are skipped.
                if (size < 84 || off + size > b.length) continue;
                int end = off + (int) size;
                // The last 8 bytes hold 16.16 fixed-point width and height, and dropping the low
                // 16 bits keeps the integer part: 0x07800000 gives 1920.
                int w = (int) (uint(b, end - 8) >>> 16);
                int h = (int) (uint(b, end - 4) >>> 16);
                // Tracks with zero size, such as audio, and values above 16384 are ignored.
                if (w > 0 && w <= 16384 && h > 0 && h <= 16384) {
                    width = Math.max(width, w);
                    height = Math.max(height, h);
                }
            }
        }
        // Either dimension is enough to reach a tier, so 1920x800 counts as tier 2.
        if (width >= 3840 || height >= 2160) return 3;
        if (width >= 1920 || height >= 1080) return 2;
        if (width >= 1280 || height >= 720) return 1;
        // A non-zero answer under 720p needs both dimensions, and otherwise the result is unknown.
        return width > 0 && height > 0 ? 0 : 4;
    }

    // Walks top-level MP4 boxes (including extended-size ones) and returns the
    // first box offset past the buffer that still lies inside the file, or -1.
    static long remoteOffset(byte[] b, long size) {
        for (int p = 0; p + 8 <= b.length;) {
            long box = uint(b, p);
            // A size of 1 means the real 64-bit size follows the type field. A size of 0 falls
            // through to the box < 8 check and ends the walk.
            if (box == 1) {
                if (p + 16 > b.length) return -1;
                box = (uint(b, p + 8) << 32) | uint(b, p + 12);
            }
            if (box < 8) return -1;
            long next = p + box;
            // The first box that ends outside the buffer gives its end offset, but only if that
            // offset is still inside the file.
            if (next >= b.length) return next < size ? next : -1;
            p = (int) next;
        }
        return -1;
    }

    /**
     * Reads a big-endian unsigned 32-bit value, and masking with 255L stops sign extension.
     */
    static long uint(byte[] b, int off) {
        return ((b[off] & 255L) << 24) | ((b[off + 1] & 255L) << 16)
                | ((b[off + 2] & 255L) << 8) | (b[off + 3] & 255L);
    }

}
