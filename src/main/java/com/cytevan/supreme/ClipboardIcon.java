/*
 * Draws a copy or paste clipboard icon as a stateful Drawable and installs it as a Button's only
 * content. apply clears the text, keeps or supplies a content description and trims padding. It
 * then sets the icon as the left compound drawable before UiPalette styles the button. State
 * changes set focused and invalidate, and draw then picks the stroke colour.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

public final class ClipboardIcon extends Drawable {
    final boolean paste;
    /**
     * The side is 18 dp in pixels and is returned for both intrinsic sizes, so the icon is square.
     */
    final int side;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * True while the owning view is focused or pressed; it selects the dark stroke colour.
     */
    boolean focused;

    ClipboardIcon(Context context, boolean paste) {
        this.paste = paste;
        side = PluginUi.dp(context, 18);
    }

    public static void apply(Button button, boolean paste) {
        button.setText("");
        // An existing description is kept, and one is supplied only when none is set.
        if (button.getContentDescription() == null) {
            button.setContentDescription(paste ? "Paste" : "Copy");
        }
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(PluginUi.dp(button.getContext(), 5), 0,
            PluginUi.dp(button.getContext(), 5), 0);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawablesWithIntrinsicBounds(
            new ClipboardIcon(button.getContext(), paste), null, null, null);
        UiPalette.button(button);
    }

    @Override public int getIntrinsicWidth() { return side; }
    @Override public int getIntrinsicHeight() { return side; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Must return true or the framework never calls onStateChange.
     */
    @Override public boolean isStateful() { return true; }
    @Override public void setAlpha(int value) { paint.setAlpha(value); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override
    protected boolean onStateChange(int[] states) {
        // Any focused or pressed entry sets true, and a state set lacking both resets it to false.
        boolean next = false;
        for (int state : states) {
            if (state == android.R.attr.state_focused
                || state == android.R.attr.state_pressed) {
                next = true;
            }
        }
        focused = next;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Shapes are drawn on a 24 by 24 grid scaled to the bounds; at 54 px, one unit is 2.25 px
        // and the 1.8 stroke becomes 4.05 px.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        paint.setColor(focused ? 0xff081522 : 0xffc4f5f0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Paste draws an outlined board with a filled clip and two text lines; copy draws a front
        // sheet and the L-shaped edge of a back sheet.
        if (paste) {
            canvas.drawRoundRect(5, 5, 19, 22, 2, 2, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(8, 2, 16, 7, 1.5f, 1.5f, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(8, 11, 16, 11, paint);
            canvas.drawLine(8, 15, 16, 15, paint);
        } else {
            canvas.drawRoundRect(8, 7, 21, 22, 2, 2, paint);
            canvas.drawLine(16, 3, 3, 3, paint);
            canvas.drawLine(3, 3, 3, 17, paint);
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
