package com.cytevan.supreme;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * The "channel offline" card the live player shows over its video when a stream keeps failing.
 * install prepares the image view once, show puts the card up and hide takes it down before the
 * next stream starts.
 */
public final class OfflineChannel {
    private OfflineChannel() {
    }

    /** Gives the view the offline card and hides it until {@link #show} is called. */
    public static void install(ImageView image) {
        if (image == null) return;
        boolean arabic = ThemeKit.arabic(image.getContext());
        image.setImageDrawable(new Card(arabic ? "القناة غير متاحة" : "Channel offline",
                image.getResources().getDisplayMetrics().density));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setContentDescription(arabic ? "القناة غير متاحة" : "Channel offline");
        image.setFocusable(false);
        image.setVisibility(View.GONE);
    }

    /** Puts the card up over the player. */
    public static void show(ImageView image) {
        if (image == null) return;
        image.setVisibility(View.VISIBLE);
        image.bringToFront();
    }

    /** Takes the card down. */
    public static void hide(ImageView image) {
        if (image == null) return;
        image.setVisibility(View.GONE);
    }

    /** Dark card with the message centred; it fills whatever bounds it gets. */
    static final class Card extends Drawable {
        final String message;
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint background = new Paint();
        final Rect measured = new Rect();

        Card(String message, float density) {
            this.message = message;
            text.setColor(0xFFE9F2FA);
            text.setTextSize(22 * density);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
            background.setColor(0xF0101820);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, background);
            text.getTextBounds(message, 0, message.length(), measured);
            canvas.drawText(message, bounds.exactCenterX(), bounds.exactCenterY() + measured.height() / 2f, text);
        }

        @Override
        public void setAlpha(int alpha) {
            text.setAlpha(alpha);
            background.setAlpha(alpha * 0xF0 / 255);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            text.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
