// Stand-in for the outside anime web site the app scrapes (hard-coded as https://animeslayer.to),
// written for this project (not part of the app): a few made-up titles served on a loopback HTTP port, or
// for https://animeslayer.to through the shared HTTPS front door, for tests and for running the app locally.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints (all GET, bound to 127.0.0.1; every page is text/html):
 * <ul>
 * <li>/ios: home page, one card per title:
 *     {@code <a class="card" data-href="/title/SLUG"><img src="/posters/SLUG.png?…" alt="…"><h3>NAME</h3></a>}.</li>
 * <li>/search?q=TEXT[&dubbed=1]: the same cards for titles whose name contains TEXT (any case);
 *     with dubbed=1 only titles that have a dub, linked as /title/SLUG-dub and named "NAME (Dub)".</li>
 * <li>/title/SLUG[-dub]: the title page, links {@code <a href="/episode/SLUG/N">Episode N</a>} plus a
 *     link home; 404 for an unknown slug.</li>
 * <li>/episode/SLUG/N: {@code <video><source src="/media/SLUG/N.wav">} — except the last episode of
 *     "frieren", which has no source (a page without a playable video).</li>
 * <li>/media/SLUG/N.wav: a generated WAV tone; /posters/SLUG.png: a generated picture.</li>
 * </ul>
 * The app asks https://animeslayer.to: {@link #https} serves these pages for that host through the
 * shared HTTPS front door ({@link Https}), which the hosts file and trust store of the test runs
 * point the name at. {@link #start} serves plain HTTP on any port, for calling the endpoints directly.
 */
public final class AnimeSite {
    /** slug, name (HTML, may hold entities), episodes, has a dub. */
    private static final String[][] TITLES = {
            {"one-piece", "One Piece", "3", "yes"},
            {"naruto", "Naruto", "2", "yes"},
            {"kaguya-sama", "Kaguya-sama: Love &amp; War", "2", "no"},
            {"frieren", "Frieren", "2", "no"},
    };

    private final HttpServer http;
    private final ExecutorService pool;
    private final String scheme;
    private final byte[] wav = Media.wav();

    private AnimeSite(HttpServer http, String scheme) {
        this.http = http;
        this.scheme = scheme;
        this.pool = http == null ? null : Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AnimeSite");
            t.setDaemon(true);
            return t;
        });
        if (http == null) return;
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Plain HTTP on 127.0.0.1 at this port (0 = any free port). */
    public static AnimeSite start(int port) {
        try {
            return new AnimeSite(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16), "http");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves https://animeslayer.to through the shared HTTPS front door. */
    public static AnimeSite https() {
        AnimeSite site = new AnimeSite(null, "https");
        Https.route("animeslayer.to", site::serve);
        return site;
    }

    /** "http://127.0.0.1:PORT" or "https://animeslayer.to", without a trailing slash. */
    public String baseUrl() {
        return http == null ? scheme + "://animeslayer.to" : scheme + "://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs alone: {@code java standin.AnimeSite [port]} (plain HTTP); prints the base URL. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    // ------------------------------------------------------------------ pages

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            if (path.equals("/ios")) {
                html(ex, 200, "AnimeSlayer", cards(null, false));
            } else if (path.equals("/search")) {
                String q = param(ex.getRequestURI().getRawQuery(), "q");
                html(ex, 200, "Search", cards(q == null ? "" : q, "1".equals(param(ex.getRequestURI().getRawQuery(), "dubbed"))));
            } else if (parts.length == 2 && parts[0].equals("title")) {
                String slug = parts[1].endsWith("-dub") ? parts[1].substring(0, parts[1].length() - 4) : parts[1];
                String[] title = title(slug);
                if (title == null || (parts[1].endsWith("-dub") && !"yes".equals(title[3]))) {
                    html(ex, 404, "Not found", "<p>No such title.</p>");
                    return;
                }
                StringBuilder page = new StringBuilder("<h1>" + title[1] + "</h1>\n<p>A made-up series.</p>\n<ul>\n");
                for (int n = 1; n <= Integer.parseInt(title[2]); n++) {
                    page.append("<li><a class=\"ep\" href=\"/episode/").append(slug).append('/').append(n)
                            .append("\"><span>Episode</span> ").append(n).append("</a></li>\n");
                }
                page.append("</ul>\n<a href=\"/ios\">Home</a>");
                html(ex, 200, title[1], page.toString());
            } else if (parts.length == 3 && parts[0].equals("episode") && title(parts[1]) != null) {
                String[] title = title(parts[1]);
                int n = Integer.parseInt(parts[2]);
                if (n < 1 || n > Integer.parseInt(title[2])) {
                    html(ex, 404, "Not found", "<p>No such episode.</p>");
                } else if (title[0].equals("frieren") && n == Integer.parseInt(title[2])) {
                    html(ex, 200, title[1], "<h1>" + title[1] + " – Episode " + n + "</h1>\n<p>Coming soon.</p>");
                } else {
                    html(ex, 200, title[1], "<h1>" + title[1] + " – Episode " + n + "</h1>\n<video controls>"
                            + "<source src=\"/media/" + title[0] + "/" + n + ".wav\" type=\"audio/wav\"></video>");
                }
            } else if (parts.length == 3 && parts[0].equals("media") && title(parts[1]) != null) {
                send(ex, 200, "audio/wav", wav);
            } else if (parts.length == 2 && parts[0].equals("posters")) {
                send(ex, 200, "image/png", Media.png(parts[1]));
            } else {
                html(ex, 404, "Not found", "<p>Not found.</p>");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Cards of every title (query null) or of the titles matching the query (and having a dub when asked). */
    private static String cards(String query, boolean dubbed) {
        StringBuilder out = new StringBuilder("<div class=\"grid\">\n");
        for (String[] title : TITLES) {
            String plainName = title[1].replace("&amp;", "&");
            if (query != null && !plainName.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) continue;
            if (dubbed && !"yes".equals(title[3])) continue;
            String slug = title[0] + (dubbed ? "-dub" : ""), name = title[1] + (dubbed ? " (Dub)" : "");
            out.append("<a class=\"card\" data-href=\"/title/").append(slug).append("\">\n  <img src=\"/posters/")
                    .append(title[0]).append(".png?w=200&amp;h=300\" alt=\"").append(name).append("\">\n  <h3>")
                    .append(name).append("</h3>\n</a>\n");
        }
        return out.append("</div>").toString();
    }

    private static String[] title(String slug) {
        for (String[] title : TITLES) if (title[0].equals(slug)) return title;
        return null;
    }

    private static String param(String raw, String name) {
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
