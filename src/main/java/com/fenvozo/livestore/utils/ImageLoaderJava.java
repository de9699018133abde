package com.fenvozo.livestore.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads remote pictures into image views through Glide.
 */
public class ImageLoaderJava {

    /** Loads url into view, showing the placeholder (0 for none) while loading and on failure. */
    public static void imageLoaderUrlWithPlaceHolder(Context context, ImageView view, String url, int placeholder) {
        RequestOptions options = new RequestOptions();
        if (placeholder != 0) options = options.placeholder(placeholder).error(placeholder);
        Glide.with(context).load(url).apply(options).into(view);
    }

    /** Loads a poster url into view, with no placeholder. */
    public static void imageLoadPoster(Context context, ImageView view, String url) {
        imageLoaderUrlWithPlaceHolder(context, view, url, 0);
    }
}
