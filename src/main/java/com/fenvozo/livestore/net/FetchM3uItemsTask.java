package com.fenvozo.livestore.net;

import android.content.Context;

import com.fenvozo.livestore.apps.LTVApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import iptv.m3u.parser.M3UItem;
import iptv.m3u.parser.M3UParser;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an M3U playlist over http or https and parses it into items. An HTTP error status
 * fails the task; a reply that holds no #EXTINF entries gives an empty list.
 */
public class FetchM3uItemsTask extends NetworkTask<Void, Void, List<M3UItem>> {

    private static OkHttpClient client;

    private final String url;
    private volatile Call call;

    /**
     * @param url     the playlist address
     * @param context used for the network check; null uses the application
     */
    public FetchM3uItemsTask(String url, Context context) {
        super(context != null ? context : application());
        this.url = url;
    }

    @Override
    protected List<M3UItem> doInBackground(Void[] params) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "*/*")
                .build();
        call = client().newCall(request);
        if (isAborted()) call.cancel();
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) throw new IOException("Playlist download failed: HTTP " + response.code());
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Playlist download returned no body");
            try (Reader reader = new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)) {
                return M3UParser.parse(reader);
            }
        }
    }

    @Override
    protected void onAbort() {
        Call running = call;
        if (running != null) running.cancel();
    }

    /** The application context, or null before the application is attached. */
    private static Context application() {
        LTVApp app = LTVApp.getInstance();
        return app != null && app.getBaseContext() != null ? app : null;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
        }
        return client;
    }
}
