/*
 * Picks a decode size on one axis for a logo ImageView. It starts from the measured size or else
 * the layout-params size, subtracts padding, and clamps the result to between 1px and 64dp, with
 * an absolute cap of 192px. It falls back to 32dp when nothing usable is found.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Computes bounded decode sizes for channel logos. */
public final class LiveArtwork {
    /**
     * Only static helpers, so no instances.
     */
    private LiveArtwork() { }

    public static int width(Context context, ImageView image) {
        return dimension(context, image, true);
    }

    public static int height(Context context, ImageView image) {
        return dimension(context, image, false);
    }

    private static int dimension(Context context, ImageView image, boolean widthAxis) {
        float density = context.getResources().getDisplayMetrics().density;
        // Upper bound of 64dp, capped at 192px; 32dp is used when the view has no usable size.
        int maximum = Math.min(192, Math.max(1, Math.round(64f * density)));
        int fallback = Math.max(1, Math.round(32f * density));
        int measured = widthAxis ? image.getWidth() : image.getHeight();
        int padding = widthAxis ? image.getPaddingLeft() + image.getPaddingRight() : image.getPaddingTop() + image.getPaddingBottom();
        // Layout params may hold MATCH_PARENT (-1) or WRAP_CONTENT (-2), which leave available at
        // zero or below and so select the fallback.
        if (measured <= 0) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (params != null) measured = widthAxis ? params.width : params.height;
        }
        int available = measured - padding;
        // For example, at density 3 with WRAP_CONTENT and no measured size, available falls to
        // 96px (32dp). A measured 400px width is capped at 192px.
        if (available <= 0) available = fallback;
        return Math.max(1, Math.min(maximum, available));
    }
}
