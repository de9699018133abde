package com.fenvozo.livestore.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The entry point Glide's annotation processor generates for an app module, written by hand
 * because no annotation processor runs in this build: with(Context) gives the request manager
 * of that context, whose pauseRequests and resumeRequests PosterScrollPause calls while posters
 * scroll.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static RequestManager with(@NonNull Context context) {
        return Glide.with(context);
    }
}
