package com.fenvozo.livestore.remote;

import android.os.Handler;
import android.os.Looper;

import com.cytevan.supreme.NetworkClients;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the Xtream panel API. One OkHttp client (with the bounded API
 * DNS) is shared by every panel, and one service is kept per base URL.
 */
public class RetroClass {

    private static final Map<String, APIService> SERVICES = new HashMap<>();
    private static OkHttpClient client;
    private static Gson gson;
    private static Executor mainThread;

    private RetroClass() {
    }

    /**
     * Returns the API for a panel address such as "http://host:8080" or "http://host/dir". A
     * missing trailing "/" is added, and any query or fragment is dropped, since the endpoints
     * are resolved relative to the base. Responses and failures are delivered on the main thread,
     * because the callers write the UI thread's Realm and show Toasts.
     *
     * @throws IllegalArgumentException when the address is not an http or https URL
     */
    public static synchronized APIService getAPIService(String baseUrl) {
        String base = normalise(baseUrl);
        APIService service = SERVICES.get(base);
        if (service == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base)
                    .client(client())
                    .callbackExecutor(mainThread())
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .build();
            service = retrofit.create(APIService.class);
            SERVICES.put(base, service);
        }
        return service;
    }

    /**
     * "http://host:8080" becomes "http://host:8080/", and "http://host/dir?x=1" becomes
     * "http://host/dir/".
     */
    static String normalise(String baseUrl) {
        HttpUrl url = baseUrl == null ? null : HttpUrl.parse(baseUrl.trim());
        if (url == null) throw new IllegalArgumentException("Invalid server address: " + baseUrl);
        String base = url.newBuilder().query(null).fragment(null).build().toString();
        return base.endsWith("/") ? base : base + "/";
    }

    private static OkHttpClient client() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            // Host lookups go through the bounded resolver, so a stalled DNS server cannot hold a
            // login past its timeout.
            NetworkClients.configureApi(builder);
            client = builder.build();
        }
        return client;
    }

    /** Panels are not strict about JSON, so the reader is lenient. */
    private static Gson gson() {
        if (gson == null) gson = new GsonBuilder().setLenient().create();
        return gson;
    }

    private static Executor mainThread() {
        if (mainThread == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            mainThread = handler::post;
        }
        return mainThread;
    }
}
