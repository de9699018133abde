// Stand-in front door for the outside HTTPS hosts the app's code names that have a stand-in
// (panel.example, notice-panel.example, reports.example, graphql.anilist.co, animeslayer.to), written
// for this project: one HTTPS server on 127.0.0.1:443 that hands each request to the stand-in
// registered for its Host header; a host with none answers 404. The JVM's hosts file (stubs/standin-data/hosts) sends those names here, and its
// trust store holds this server's certificate (target/standin-*.p12, made by build/link-resources.sh).
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Https {
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Https() { }

    /** Serves host (without port) through handler from now on; starts the server on first use. */
    public static synchronized void route(String host, HttpHandler handler) {
        if (server == null) server = start(System.getProperty("standin.keys", "target/standin-keys.p12"));
        ROUTES.put(host.toLowerCase(Locale.ROOT), handler);
    }

    private static HttpsServer start(String keystore) {
        try {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 32);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StandinHttps");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", exchange -> {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
                HttpHandler handler = ROUTES.get(host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT));
                if (handler != null) {
                    handler.handle(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            https.start();
            return https;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in HTTPS server unavailable: " + keystore, e);
        }
    }
}
