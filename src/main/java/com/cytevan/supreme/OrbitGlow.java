package com.cytevan.supreme;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Round glow plate for the orbit settings page: a dark disc with a blurred halo and a rim in the
 * given colour. Focused plates glow wider and brighter. The blur needs a software layer on the
 * host view.
 */
final class OrbitGlow extends Drawable {
    final int color;
    final boolean focused;
    final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    int alpha = 255;

    OrbitGlow(int color, boolean focused) {
        this.color = color;
        this.focused = focused;
        halo.setStyle(Paint.Style.FILL);
        disc.setStyle(Paint.Style.FILL);
        rim.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) return;
        float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
        // The halo takes the outer 12% (18% when focused) of the radius; the disc sits inside it.
        float glow = size * (focused ? 0.18f : 0.12f) / 2f;
        float radius = size / 2f - glow;
        // Each part's own alpha is scaled by the drawable alpha.
        halo.setColor(ThemeKit.tint(color, (focused ? 170 : 80) * alpha / 255));
        disc.setColor(ThemeKit.tint(focused ? 0xFF102433 : 0xFF0A141F, (focused ? 240 : 224) * alpha / 255));
        rim.setColor(ThemeKit.tint(color, (focused ? 255 : 170) * alpha / 255));
        halo.setMaskFilter(new BlurMaskFilter(Math.max(1f, glow), BlurMaskFilter.Blur.OUTER));
        canvas.drawCircle(cx, cy, radius, halo);
        canvas.drawCircle(cx, cy, radius, disc);
        rim.setStrokeWidth(Math.max(1f, size * (focused ? 0.03f : 0.015f)));
        canvas.drawCircle(cx, cy, radius, rim);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        halo.setColorFilter(filter);
        disc.setColorFilter(filter);
        rim.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
