/*
 * Draws a white outline icon in a 64x64 design grid. The grid is scaled to the drawable's bounds
 * on each axis separately, so non-square bounds stretch it. One variant is a large circle holding
 * five small circles and a centre dot, with a short tail line. The other is a rounded box with a
 * slanted striped band above it and a triangle inside. Alpha and the color filter go straight to
 * the shared Paint.
 */
package com.cytevan.supreme;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Vector menu icon drawn with Paint + Path on a 64x64 grid:
 * movie=true a film reel, movie=false a TV with antennas and a play mark.
 */
public final class MenuIcon extends Drawable {
    final boolean movie;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    MenuIcon(boolean movie) { this.movie = movie; }

    @Override public void draw(Canvas c) {
        c.save();
        c.translate(getBounds().left, getBounds().top);
        float s = getBounds().width() / 64f;
        c.scale(s, getBounds().height() / 64f);
        p.setColor(p.getAlpha() << 24 | 0xFFFFFF); p.setStrokeWidth(3f); p.setStyle(Paint.Style.STROKE);
        if (movie) {
            float cx = 31, cy = 31;
            c.drawCircle(cx, cy, 25, p);
            for (int i = 0; i < 5; i++) {
                // Five holes 72 degrees apart, 15 units from the centre. The -90 degree offset
                // puts the first hole at the top.
                double a = (double)i * 2 * Math.PI / 5 - Math.PI / 2;
                c.drawCircle(cx + (float)Math.cos(a) * 15, cy + (float)Math.sin(a) * 15, 5, p);
            }
            c.drawCircle(cx, cy, 3, p);
            c.drawLine(48, 49, 57, 57, p);
        } else {
            c.drawRoundRect(7, 24, 57, 56, 3, 3, p);
            c.drawLine(7, 24, 54, 9, p);
            c.drawLine(7, 17, 51, 3, p);
            c.drawLine(7, 17, 7, 24, p);
            c.drawLine(51, 3, 54, 9, p);
            // x runs 15, 26 and 37, giving three stripes along the box top and three in the band.
            // The band stripes rise 0.3 units per unit of x to follow its slope.
            for (int x = 15; x < 48; x += 11) {
                c.drawLine(x, 23, x + 7, 30, p);
                c.drawLine(x, 15 - (x - 15) * .3f, x + 4, 9 - (x - 15) * .3f, p);
            }
            // The closed triangle is stroked like the rest, since the style stays STROKE.
            Path pa = new Path(); pa.moveTo(27, 35); pa.lineTo(40, 42); pa.lineTo(27, 49); pa.close();
            c.drawPath(pa, p);
        }
        c.restore();
    }
    @Override public void setAlpha(int a) { p.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    /**
     * Translucent because only strokes are drawn, leaving the rest of the bounds transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
