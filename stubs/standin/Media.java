// Stand-in for the outside IPTV/panel server, written for this project (not part of the app):
// the media it streams and the logos it shows, generated in code at start.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** A short mono PCM WAV tone (playable by ExoPlayer's WAV extractor) and a small PNG logo. */
final class Media {
    static final int SECONDS = 10;
    private static final int RATE = 8000;

    private Media() {
    }

    /** 16-bit mono 8 kHz, a quiet 440 Hz tone, {@link #SECONDS} long. */
    static byte[] wav() {
        int samples = RATE * SECONDS, dataSize = samples * 2;
        byte[] out = new byte[44 + dataSize];
        put(out, 0, "RIFF");
        int32(out, 4, 36 + dataSize);
        put(out, 8, "WAVEfmt ");
        int32(out, 16, 16);
        int16(out, 20, 1);          // PCM
        int16(out, 22, 1);          // mono
        int32(out, 24, RATE);
        int32(out, 28, RATE * 2);   // byte rate
        int16(out, 32, 2);          // block align
        int16(out, 34, 16);         // bits per sample
        put(out, 36, "data");
        int32(out, 40, dataSize);
        for (int i = 0; i < samples; i++) {
            int16(out, 44 + i * 2, (int) (Math.sin(2 * Math.PI * 440 * i / RATE) * 3000));
        }
        return out;
    }

    /** A 64×64 PNG in a colour picked from the name, so logos differ. */
    static byte[] png(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void put(byte[] b, int at, String ascii) {
        for (int i = 0; i < ascii.length(); i++) b[at + i] = (byte) ascii.charAt(i);
    }

    private static void int16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void int32(byte[] b, int at, int v) {
        int16(b, at, v);
        int16(b, at + 2, v >> 16);
    }
}
