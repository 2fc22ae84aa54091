/*
 * Covers DiagnosticsDispatch, which decides whether a diagnostics request id is uploaded, and
 * DiagnosticsPayload, which builds the JSON. A MemoryStore keeps the last serviced id and attempt
 * time in fields, so each dispatch outcome can be checked. A new valid id uploads once the
 * throttle window has passed, while repeats and bad ids are skipped. A failed upload or a failed
 * mark is reported, and nothing is recorded.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DiagnosticsDispatchTest {
    /**
     * In-memory Store whose commits flag, when false, makes markServiced fail and leaves both
     * fields unchanged.
     */
    private static final class MemoryStore implements DiagnosticsDispatch.Store {
        String id = "";
        long attempt;
        boolean commits = true;

        @Override public String lastServicedRequestId() { return id; }
        @Override public long lastAttemptEpochMs() { return attempt; }
        @Override public boolean markServiced(String requestId, long epochMs) {
            if (!commits) return false;
            id = requestId;
            attempt = epochMs;
            return true;
        }
    }

    @Test
    public void requestIdShape() {
        // "cmd_2.3:x-" is 10 characters, so this id is exactly 64, and letters, digits and the
        // marks . _ : - are accepted.
        assertTrue(DiagnosticsDispatch.isValidRequestId("cmd_2.3:x-" + "y".repeat(54)));
        for (String id : new String[] {null, "-lead", "req/1", "x".repeat(65)}) {
            // null, a leading hyphen, a slash and 65 characters each make an id invalid.
            assertFalse(String.valueOf(id), DiagnosticsDispatch.isValidRequestId(id));
        }
    }

    @Test
    public void uploadsOnceThenRecordsAndThrottlesTheNextId() {
        MemoryStore store = new MemoryStore();
        List<String> uploads = new ArrayList<>();
        DiagnosticsDispatch.Uploader uploader = uploads::add;

        assertEquals(DiagnosticsDispatch.Outcome.UPLOADED, DiagnosticsDispatch.dispatch(store, uploader, "r1", 100_000));
        assertEquals("r1", store.id);
        assertEquals(100_000, store.attempt);
        // A repeated id is skipped even long after the last attempt.
        assertEquals(DiagnosticsDispatch.Outcome.SKIPPED, DiagnosticsDispatch.dispatch(store, uploader, "r1", 900_000));
        // A new id 29,999 ms after the attempt at 100,000 is still throttled. At 130,000, which is
        // 30,000 ms later, it uploads.
        assertEquals(DiagnosticsDispatch.Outcome.SKIPPED, DiagnosticsDispatch.dispatch(store, uploader, "r2", 129_999));
        // An invalid id is skipped, not failed.
        assertEquals(DiagnosticsDispatch.Outcome.SKIPPED, DiagnosticsDispatch.dispatch(store, uploader, "bad id", 900_000));
        assertEquals(DiagnosticsDispatch.Outcome.UPLOADED, DiagnosticsDispatch.dispatch(store, uploader, "r2", 130_000));
        // Each id reached the uploader once and in order, so skipped calls never call it.
        assertEquals(Arrays.asList("r1", "r2"), uploads);
    }

    @Test
    public void failedUploadRecordsNothingAndAFailedMarkIsReported() {
        MemoryStore store = new MemoryStore();
        // An IOException from the uploader gives FAILED and leaves the store untouched, so the
        // same id can be tried again.
        assertEquals(DiagnosticsDispatch.Outcome.FAILED, DiagnosticsDispatch.dispatch(store, requestId -> {
            throw new IOException("HTTP 503");
        }, "r1", 100_000));
        assertEquals("", store.id);
        store.commits = false;
        // When the upload succeeds but markServiced returns false, the outcome is NOT_RECORDED.
        assertEquals(DiagnosticsDispatch.Outcome.NOT_RECORDED, DiagnosticsDispatch.dispatch(store, requestId -> {
        }, "r1", 100_000));
    }

    @Test
    public void secretKeysAndWhyLogcatIsMissing() throws Exception {
        // The bare maintenancePin key is not secret, while its hash, an api_key and a plain pin
        // are.
        assertFalse(DiagnosticsPayload.isSecretKey("maintenancePin"));
        for (String key : new String[] {"maintenancePinHash", "api_key", "pin"}) {
            assertTrue(key, DiagnosticsPayload.isSecretKey(key));
        }
        // With logcat available the omission reason is empty. Without it the reason is non-empty
        // and goes into the payload.
        assertEquals("", DiagnosticsPayload.logcatOmissionReason(true));
        String reason = DiagnosticsPayload.logcatOmissionReason(false);
        assertFalse(reason.isEmpty());

        JSONObject device = new JSONObject().put("model", "X");
        // With null logcat lines, the payload carries logcatOmitted and no logcat array. With
        // lines and an empty reason, it carries the array and no logcatOmitted.
        JSONObject payload = DiagnosticsPayload.build("dev-1", "r1", 4, device,
                Collections.singletonList("entry"), null, reason, 5);
        assertEquals("X", payload.getJSONObject("device").getString("model"));
        assertEquals(reason, payload.getString("logcatOmitted"));
        assertFalse(payload.has("logcat"));

        JSONObject withLogcat = DiagnosticsPayload.build("dev-1", "r1", 4, device,
                Collections.emptyList(), Collections.singletonList("line"), "", 5);
        assertEquals("line", withLogcat.getJSONArray("logcat").getString(0));
        assertFalse(withLogcat.has("logcatOmitted"));
    }
}
