/*
 * Performs HTTP requests through OkHttp and builds ExoPlayer data source factories, reaching both
 * libraries only by reflection. One OkHttp client is built lazily, cached in a static field and
 * given the shared DNS resolver. Media playback uses that client as it is. Each call to transfer
 * derives a short-lived copy of it with its own timeouts and redirect policy. Response bodies are
 * read under a byte cap and returned as a Reply, which keeps the status code, the raw bytes, the
 * UTF-8 text and the OkHttp headers object.
 */
package com.cytevan.supreme;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** HTTP transport built on OkHttp and ExoPlayer classes that are resolved reflectively. */
public final class NetworkClients {
    /**
     * One resolver instance is shared by every client this class configures, so its state is
     * shared by media and API traffic alike.
     */
    private static final ArtworkDns DNS = new ArtworkDns();
    private static Object media;

    private NetworkClients() {
    }

    public static Object dns() {
        return DNS;
    }

    /**
     * Expects an okhttp3.OkHttpClient.Builder. Any reflective failure, such as OkHttp missing from
     * the classpath, is rethrown unchecked rather than leaving the builder without the shared
     * resolver.
     */
    public static void configureApi(Object builder) {
        try {
            Class<?> dns = Class.forName("okhttp3.Dns");
            builder.getClass().getMethod("dns", dns).invoke(builder, DNS);
        } catch (Exception e) {
            throw new IllegalStateException("Bounded API DNS unavailable", e);
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one client. Every later call
     * returns the cached instance, so the timeouts set here are the defaults that transfer later
     * overrides. A callTimeout of 0 means OkHttp puts no limit on the whole call.
     */
    private static synchronized Object mediaClient() throws Exception {
        if (media != null) {
            return media;
        }
        Class<?> builderClass = Class.forName("okhttp3.OkHttpClient$Builder");
        Object builder = builderClass.getConstructor().newInstance();
        configureApi(builder);
        builderClass.getMethod("connectTimeout", long.class, TimeUnit.class)
                .invoke(builder, 5L, TimeUnit.SECONDS);
        builderClass.getMethod("readTimeout", long.class, TimeUnit.class)
                .invoke(builder, 15L, TimeUnit.SECONDS);
        builderClass.getMethod("writeTimeout", long.class, TimeUnit.class)
                .invoke(builder, 15L, TimeUnit.SECONDS);
        builderClass.getMethod("callTimeout", long.class, TimeUnit.class)
                .invoke(builder, 0L, TimeUnit.MILLISECONDS);
        media = builderClass.getMethod("build").invoke(builder);
        return media;
    }

    /**
     * Prefers an OkHttp-backed factory over the cached client. If that fails for any reason, it
     * logs the error and falls back to ExoPlayer's default HTTP factory, which does not use the
     * shared resolver. It throws only when neither factory can be created.
     */
    public static Object mediaFactory() {
        try {
            Class<?> factory = Class.forName(
                    "com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource$Factory");
            Class<?> call = Class.forName("okhttp3.Call$Factory");
            return factory.getConstructor(call).newInstance(mediaClient());
        } catch (Exception e) {
            Log.e("SupremeNetwork", "Bounded media transport unavailable", e);
            try {
                Class<?> factory = Class.forName(
                        "com.google.android.exoplayer2.upstream.DefaultHttpDataSource$Factory");
                return factory.getConstructor().newInstance();
            } catch (Exception fallbackFailure) {
                throw new IllegalStateException("Media transport unavailable", fallbackFailure);
            }
        }
    }

    /**
     * Looks up only public methods of the runtime class, so the parameter types passed in must
     * match the declared signature exactly. For example, long.class is required rather than
     * Long.class.
     */
    static Object invoke(Object target, String name, Class<?>[] types, Object... arguments) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    /**
     * Follows redirects by default.
     */
    public static Reply request(
            String url,
            byte[] body,
            Map<String, String> headers,
            int limit,
            int maxBytes) throws Exception {
        return request(url, body, headers, limit, maxBytes, true);
    }

    public static Reply request(
            String url,
            byte[] body,
            Map<String, String> headers,
            int limit,
            int maxBytes,
            boolean followRedirects) throws Exception {
        return transfer(url, body, headers, limit, maxBytes, followRedirects, false);
    }

    /**
     * Sends a GET request with redirects disabled and stops reading once maxBytes bytes have
     * arrived, instead of failing when the body is larger.
     */
    public static Reply prefix(
            String url,
            Map<String, String> headers,
            int limit,
            int maxBytes) throws Exception {
        return transfer(url, null, headers, limit, maxBytes, false, true);
    }

    private static Reply transfer(
            String url,
            byte[] body,
            Map<String, String> headers,
            int limit,
            int maxBytes,
            boolean followRedirects,
            boolean prefixOnly) throws Exception {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw new IOException("Unsupported network address");
        }
        Object client = mediaClient();
        // newBuilder starts from the cached client, so it keeps that client's DNS resolver, and
        // the changes below apply only to this call.
        Object builder = invoke(client, "newBuilder", new Class[0]);
        // Clamps the limit to the range 1 to 25000 ms. For example, 0 becomes 1 and 60000 becomes
        // 25000. The result is applied to all four timeouts, including callTimeout, which caps the
        // whole exchange.
        int bounded = Math.max(1, Math.min(25000, limit));
        for (String property : new String[]{"connectTimeout", "readTimeout", "writeTimeout", "callTimeout"}) {
            invoke(builder, property, new Class[]{long.class, TimeUnit.class}, (long) bounded, TimeUnit.MILLISECONDS);
        }
        invoke(builder, "followRedirects", new Class[]{boolean.class}, followRedirects);
        invoke(builder, "followSslRedirects", new Class[]{boolean.class}, followRedirects);
        Object scopedClient = invoke(builder, "build", new Class[0]);

        Class<?> requestClass = Class.forName("okhttp3.Request");
        Object requestBuilder = Class.forName("okhttp3.Request$Builder").getConstructor().newInstance();
        invoke(requestBuilder, "url", new Class[]{String.class}, url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // OkHttp's header replaces any earlier value with the same name, so each name ends
                // up with one value.
                invoke(requestBuilder, "header", new Class[]{String.class, String.class},
                        header.getKey(), header.getValue());
            }
        }
        // Any non-null body turns the request into a POST typed as JSON. A null body leaves it as
        // a GET.
        if (body != null) {
            Class<?> mediaType = Class.forName("okhttp3.MediaType");
            Class<?> requestBody = Class.forName("okhttp3.RequestBody");
            Object type = mediaType.getMethod("parse", String.class)
                    .invoke(null, "application/json; charset=utf-8");
            Object payload = requestBody.getMethod("create", mediaType, byte[].class)
                    .invoke(null, type, body);
            invoke(requestBuilder, "post", new Class[]{requestBody}, payload);
        }
        Object request = invoke(requestBuilder, "build", new Class[0]);
        Object call = invoke(scopedClient, "newCall", new Class[]{requestClass}, request);
        Object response = null;
        try {
            response = invoke(call, "execute", new Class[0]);
            // Non-2xx status codes are returned in the Reply rather than thrown.
            int code = ((Number) invoke(response, "code", new Class[0])).intValue();
            Object responseBody = invoke(response, "body", new Class[0]);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (responseBody != null) {
                try (InputStream input = (InputStream) invoke(responseBody, "byteStream", new Class[0])) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // In prefix mode each read asks only for the bytes still allowed. With
                        // maxBytes 10000, the first read takes up to 8192 bytes and the next at
                        // most 1808, so the cap check below cannot trip. The floor of 1 keeps the
                        // read length positive.
                        int capacity = prefixOnly
                                ? Math.min(buffer.length, Math.max(1, maxBytes - output.size())) : buffer.length;
                        int read = input.read(buffer, 0, capacity);
                        if (read == -1) {
                            break;
                        }
                        // Interruption is checked only after a read returns data, so a read that
                        // blocks waits for the read timeout instead.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Request cancelled");
                        }
                        // In full mode a body larger than maxBytes fails the whole call, and no
                        // partial Reply is returned.
                        if (output.size() + read > maxBytes) {
                            throw new IOException("Response size limit");
                        }
                        output.write(buffer, 0, read);
                        if (prefixOnly && output.size() >= maxBytes) {
                            break;
                        }
                    }
                }
            }
            Object responseHeaders = invoke(response, "headers", new Class[0]);
            return new Reply(code, output.toByteArray(), responseHeaders);
        } finally {
            // The response is closed on both success and failure so its connection is released. A
            // failure while closing is ignored so that it cannot hide the result or the original
            // exception.
            if (response != null) {
                try {
                    invoke(response, "close", new Class[0]);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses a 20000 ms timeout, which transfer keeps because it is under the 25000 cap, and a
     * 6,000,000-byte body limit. Redirects are followed.
     */
    public static Reply json(String url, byte[] body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Supreme/5 Stremio Addon Client");
        if (body != null) {
            headers.put("Content-Type", "application/json");
        }
        return request(url, body, headers, 20000, 6_000_000);
    }

    public static final class Reply {
        public final int code;
        public final byte[] bytes;
        public final String text;
        private final Object headers;

        Reply(int code, byte[] bytes, Object headers) {
            this.code = code;
            this.bytes = bytes;
            // Decoding happens once, at construction. Invalid UTF-8 sequences become replacement
            // characters instead of causing an error.
            this.text = new String(bytes, StandardCharsets.UTF_8);
            this.headers = headers;
        }

        public String header(String name) {
            try {
                // If the lookup throws or the header is missing, the result is an empty string.
                Object value = invoke(headers, "get", new Class[]{String.class}, name);
                return value == null ? "" : String.valueOf(value);
            } catch (Exception ignored) {
                return "";
            }
        }
    }
}
