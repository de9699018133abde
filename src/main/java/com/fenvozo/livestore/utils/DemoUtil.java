package com.fenvozo.livestore.utils;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * ExoPlayer plumbing shared by the players: one HTTP data source factory for the process, a data
 * source factory that also reads local and asset URIs, and the renderers factory.
 */
public final class DemoUtil {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private static DefaultHttpDataSource.Factory httpDataSourceFactory;

    private DemoUtil() {
    }

    /**
     * HTTP(S) loads with the app's user agent. Redirects between http and https are followed, since
     * panels often move streams to another scheme.
     */
    public static synchronized DefaultHttpDataSource.Factory getHttpDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Util.getUserAgent(context.getApplicationContext(), "LiveStore"))
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
                    .setReadTimeoutMs(READ_TIMEOUT_MS);
        }
        return httpDataSourceFactory;
    }

    /** Network URIs go through {@link #getHttpDataSourceFactory}; file, asset and content URIs are read locally. */
    public static DataSource.Factory getDataSourceFactory(Context context) {
        return new DefaultDataSource.Factory(context.getApplicationContext(), getHttpDataSourceFactory(context));
    }

    /**
     * Platform decoders, falling back to another decoder when one fails to start. With
     * preferExtensionRenderer, extension decoders (when any are on the class path) come first.
     */
    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionRenderer) {
        int extensionRendererMode = preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode)
                .setEnableDecoderFallback(true);
    }
}
