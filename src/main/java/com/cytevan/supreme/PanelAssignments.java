package com.cytevan.supreme;

import org.json.JSONObject;

/**
 * Tells stable panel services apart from legacy server entries. A panel that assigns stable
 * service keys lists each service once; entries without a key, or flagged "legacy", are the old
 * per-server rows kept only for migrated accounts.
 */
public final class PanelAssignments {
    private PanelAssignments() {
    }

    /** The template's stable service key, trimmed; "" when it has none. */
    public static String serviceKey(JSONObject template) {
        if (template == null) return "";
        return template.optString("service_key", "").trim();
    }

    /** True for a template flagged legacy or carrying no service key. */
    public static boolean legacy(JSONObject template) {
        if (template == null) return true;
        return template.optBoolean("legacy", false) || serviceKey(template).isEmpty();
    }
}
