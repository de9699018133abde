/*
 * Draws a rounded background card and, while the owner view has focus, two horizontal lines along
 * its top and bottom filled with a moving gradient. onStateChange tracks focus from the drawable
 * state. While focused, draw schedules run about every 60 ms, and run only invalidates, so each
 * frame recomputes the gradient from uptime.
 */
package com.cytevan.supreme;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Scanning border: static when idle, animated only while focused.
 */
final class NeonBars extends Drawable implements Runnable {

    /**
     * One Paint is shared by the card and the lines, so its shader is cleared before and after the
     * gradient lines are drawn.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final View owner;
    boolean focused;

    NeonBars(View owner) {
        this.owner = owner;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The corner radius is 12 dp. It also insets the lines so they start and end inside the
        // rounded corners.
        float radius = 12f * owner.getResources().getDisplayMetrics().density;
        paint.setShader(null);
        paint.setColor(focused ? 0xE5182833 : 0xB809111C);
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);

        if (focused) {
            long duration = 2400L;
            // offset is the fraction through a 2400 ms cycle. At 1200 ms it is 0.5, so the
            // gradient runs from left to left + width. At 0 it runs from left − width to left.
            // MIRROR tiling fills the rest of the span.
            float offset = (SystemClock.uptimeMillis() % duration) / (float) duration;
            paint.setShader(new LinearGradient(
                    bounds.left - bounds.width() + bounds.width() * offset * 2f, bounds.top,
                    bounds.left + bounds.width() * offset * 2f, bounds.top,
                    new int[]{0xFFDA39FF, 0xFF35FFFF, 0xFFFFFFFF, 0xFFDA39FF}, null,
                    Shader.TileMode.MIRROR));
            paint.setStrokeWidth(3f * owner.getResources().getDisplayMetrics().density);
            // Lines are drawn 3 px inside the top and bottom edges.
            canvas.drawLine(bounds.left + radius, bounds.top + 3, bounds.right - radius, bounds.top + 3, paint);
            canvas.drawLine(bounds.left + radius, bounds.bottom - 3, bounds.right - radius, bounds.bottom - 3, paint);
            paint.setShader(null);
            // The next frame is scheduled only while the view is shown and its window has focus.
            // Otherwise the animation halts until something else triggers a draw.
            if (owner.isShown() && owner.hasWindowFocus()) {
                scheduleSelf(this, SystemClock.uptimeMillis() + 60L);
            }
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Focus is recomputed from the whole state array. Losing it cancels the pending frame.
        focused = false;
        for (int value : state) {
            if (value == android.R.attr.state_focused) {
                focused = true;
            }
        }
        if (!focused) {
            unscheduleSelf(this);
        }
        invalidateSelf();
        // Always reports a change, so the card colour updates on every state change.
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
