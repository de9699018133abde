package com.cytevan.supreme;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * Makes a playlist logo fill its whole frame: centre-cropped, no bounds adjustment, and clipped to
 * rounded corners. Applying it again changes nothing.
 */
public class PlaylistIconFill {

    public static void apply(ImageView image) {
        if (image == null) return;
        image.setAdjustViewBounds(false);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final float radius = 10f * image.getResources().getDisplayMetrics().density;
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        image.setClipToOutline(true);
    }
}
