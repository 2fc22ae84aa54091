package ai.ralrodor.player;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The diagnostics document the device POSTs to the portal. */
final class DiagnosticsPayload {
    static final String SCHEMA = "ralrodor-device-diagnostics/v1";

    /** Key fragments, lower case without separators, that mark a credential. */
    private static final String[] SECRET_FRAGMENTS = {
            "token", "secret", "password", "passwd", "credential", "authorization", "apikey",
            "privatekey", "cookie", "pinhash"
    };

    private DiagnosticsPayload() {
    }

    /** True for a key that names a credential ({@code token}, {@code maintenancePinHash}, {@code pin}, …). */
    static boolean isSecretKey(String key) {
        if (key == null) return false;
        // Case and separators are ignored. "maintenance_PIN-hash" becomes "maintenancepinhash",
        // which contains "pinhash".
        String normalized = key.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        // "pin" must be the whole key, so keys such as "pinned" or "spinner" are not caught by it.
        if (normalized.equals("pin")) return true;
        for (String fragment : SECRET_FRAGMENTS) {
            if (normalized.contains(fragment)) return true;
        }
        return false;
    }

    /** {@code ""} when logcat may be sent; otherwise why it is left out. */
    static String logcatOmissionReason(boolean debuggingAllowed) {
        return debuggingAllowed ? "" : "debugging-disallowed-by-policy";
    }

    static JSONObject build(
            String deviceId,
            String requestId,
            long appliedRevision,
            JSONObject deviceDiagnostics,
            List<String> recentLog,
            List<String> logcatOrNull,
            String logcatOmissionReason,
            long generatedAtEpochMs) throws JSONException {
        JSONObject payload = new JSONObject()
                .put("schema", SCHEMA)
                .put("deviceId", deviceId)
                .put("requestId", requestId)
                .put("appliedRevision", appliedRevision)
                .put("generatedAtEpochMs", generatedAtEpochMs)
                .put("device", deviceDiagnostics == null ? new JSONObject() : deviceDiagnostics)
                .put("recentLog", new JSONArray(recentLog));
        // Exactly one of "logcat" and "logcatOmitted" is present in the payload.
        if (logcatOrNull != null) {
            payload.put("logcat", new JSONArray(logcatOrNull));
        } else {
            payload.put("logcatOmitted", logcatOmissionReason);
        }
        return payload;
    }
}
