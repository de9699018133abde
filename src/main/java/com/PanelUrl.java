package com;

/**
 * Base URL of the playlist panel, ending in "/". The panel serves its playlist catalogue at
 * "dns.php" below this base. The system property "supreme.panel.url" replaces the default, so a
 * run can point the app at another panel (for example a local stand-in server).
 */
public class PanelUrl {
    public static String _panelUrl = base(System.getProperty("supreme.panel.url", "https://panel.example/api/"));

    /** Blank stays "" (no panel); anything else gets the trailing "/" the callers append to. */
    private static String base(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        value = value.trim();
        return value.endsWith("/") ? value : value + "/";
    }
}
