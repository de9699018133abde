/*
 * Builds a JSON object with mac, isp and a results array of url, ok and ms entries taken from
 * DnsProbe objects, then sends it in one blocking POST when run, so it belongs on a worker thread.
 */
package com.cytevan.supreme;

// Posts measured probe results as JSON. Best-effort with short timeouts; failures are ignored.
public class DnsReport implements Runnable {

    /**
     * The list is untyped, and each element must be a DnsProbe, otherwise the cast in run throws
     * and nothing is sent.
     */
    private final java.util.ArrayList probes;
    private final String mac;
    private final String isp;

    /**
     * A null mac or isp becomes an empty string, so the JSON always carries both keys.
     */
    public DnsReport(java.util.ArrayList probes, String mac, String isp) {
        this.probes = probes;
        this.mac = mac == null ? "" : mac;
        this.isp = isp == null ? "" : isp;
    }

    @Override
    public void run() {
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            root.put("mac", mac);
            root.put("isp", isp);
            org.json.JSONArray arr = new org.json.JSONArray();
            if (probes != null) {
                for (int i = 0; i < probes.size(); i++) {
                    com.cytevan.supreme.DnsProbe p =
                        (com.cytevan.supreme.DnsProbe) probes.get(i);
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("url", p.url);
                    // ok is 1 only when the probe both finished and succeeded, so an unfinished
                    // probe reports 0 whatever its ok flag says.
                    o.put("ok", (p.done && p.ok) ? 1 : 0);
                    o.put("ms", p.ms);
                    arr.put(o);
                }
            }
            root.put("results", arr);
            byte[] body = root.toString().getBytes("UTF-8");

            java.net.URL u = new java.net.URL(
                "https://reports.example/api/dns_report.php");
            java.net.HttpURLConnection c =
                (java.net.HttpURLConnection) u.openConnection();
            // Bounds the connect and each read to 2.5 seconds.
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            java.io.OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            c.getResponseCode(); // force send, ignore reply
            c.disconnect();
        } catch (Throwable t) { }
    }
}
