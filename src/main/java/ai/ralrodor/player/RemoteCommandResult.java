/*
 * Builds the JSON acknowledgement a device returns for a remote command. It tags the
 * acknowledgement with a fixed schema, passes both ids and the detail through RalroDorLog.safe,
 * and cuts the detail to 200 characters. Helpers measure a payload's UTF-8 size and walk nested
 * objects looking for any key DiagnosticsPayload.isSecretKey flags.
 */
package ai.ralrodor.player;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds and validates sanitized command acknowledgements. */
final class RemoteCommandResult {
    static final String SCHEMA = "ralrodor-device-command-result/v1";
    static final int MAX_DETAIL_CHARS = 200;
    static final int MAX_PAYLOAD_BYTES = 8192;

    private RemoteCommandResult() {}

    static JSONObject buildAck(String deviceId, String commandId, boolean ok, String detail, long completedAtEpochMs) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("schema", SCHEMA);
        value.put("deviceId", RalroDorLog.safe(deviceId));
        value.put("commandId", RalroDorLog.safe(commandId));
        value.put("ok", ok);
        value.put("detail", concise(detail));
        value.put("completedAtEpochMs", completedAtEpochMs);
        return value;
    }

    /**
     * Counts encoded bytes, not chars, so a two-byte UTF-8 character such as é adds 2 to the
     * total.
     */
    static int serializedBytes(JSONObject payload) {
        return payload.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * A null payload passes; only nested JSONObject values are descended into, so keys inside
     * JSONArray elements are not examined.
     */
    static boolean hasNoCredentialShapedKey(JSONObject payload) {
        if (payload == null) return true;
        Iterator<String> fields = payload.keys();
        while (fields.hasNext()) {
            String key = fields.next();
            if (DiagnosticsPayload.isSecretKey(key)) return false;
            Object child = payload.opt(key);
            if (child instanceof JSONObject && !hasNoCredentialShapedKey((JSONObject) child)) return false;
        }
        return true;
    }

    private static String concise(String rawDetail) {
        String safe = RalroDorLog.safe(rawDetail == null ? "" : rawDetail);
        // Truncation runs after sanitizing, so the 200-character limit applies to the sanitized
        // text, counted in UTF-16 units.
        return safe.length() > MAX_DETAIL_CHARS ? safe.substring(0, MAX_DETAIL_CHARS) : safe;
    }
}
