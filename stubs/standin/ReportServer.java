// Stand-in for the outside report server (hard-coded as https://reports.example), written for this
// project (not part of the app): it keeps the DNS reports DnsReport posts, served through the
// shared HTTPS front door (Https).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * POST /api/dns_report.php with a JSON body: kept, answered 200 without a body; anything else is
 * 404.
 */
public final class ReportServer {
    private static final List<String> REPORTS = new ArrayList<>();

    private ReportServer() { }

    /** Serves https://reports.example from now on. */
    public static void route() {
        Https.route("reports.example", ReportServer::serve);
    }

    /** The bodies received so far, oldest first. */
    public static synchronized List<String> reports() {
        return new ArrayList<>(REPORTS);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/api/dns_report.php".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (ReportServer.class) {
                REPORTS.add(body.toString(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }
}
