package ai.ralrodor.player;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the device's diagnostics when the control plane asks for them.
 *
 * <p>The device answers a {@code diagnosticsRequestId} by POSTing its state, recent
 * {@link RalroDorLog} entries, and a bounded {@code logcat} tail back to the origin.
 * Whether a request is answered is decided by {@link DiagnosticsDispatch}.</p>
 *
 * <p>{@code logcat} is included only when {@link DiagnosticsPayload#logcatOmissionReason}
 * reports no reason to omit it for the applied debugging policy. The UI stays quiet —
 * everything lands in the local diagnostic log.</p>
 */
final class RemoteDiagnosticsUpload {

    /** Control-plane endpoint that receives diagnostic dumps. */
    static final String PATH = "/api/device/diagnostics";

    private static final int MAX_LOGCAT_BYTES = 32 * 1024;
    private static final long LOGCAT_DEADLINE_MS = 3000L;
    private static final int MAX_RESPONSE_BYTES = 8 * 1024;

    private RemoteDiagnosticsUpload() {
    }

    /**
     * Hands the request to {@link DiagnosticsDispatch} and logs the outcome. Best-effort end
     * to end — every failure is confined to the local diagnostic log.
     */
    static void maybeUpload(Context context, URL controlPlaneOrigin, String diagnosticsRequestId) {
        try {
            // The application context is what the store adapter and the upload lambda keep, rather
            // than whatever context the caller passed in.
            Context appContext = context.getApplicationContext();
            // The current time is read once here and passed in, so dispatch decides against a
            // single timestamp.
            DiagnosticsDispatch.Outcome outcome = DiagnosticsDispatch.dispatch(
                    store(appContext),
                    requestId -> upload(appContext, controlPlaneOrigin, requestId),
                    diagnosticsRequestId,
                    System.currentTimeMillis());
            switch (outcome) {
                case UPLOADED ->
                        // Only the request id and the origin's host are logged; the token,
                        // the payload, and the upload URL stay out of the diagnostic log.
                        RalroDorLog.info("diagnostics_upload",
                                "request=" + diagnosticsRequestId + " host=" + controlPlaneOrigin.getHost());
                case FAILED ->
                        RalroDorLog.warn("diagnostics_upload",
                                "request=" + diagnosticsRequestId + " result=failed");
                case NOT_RECORDED ->
                        // The upload ran but its marker was not committed.
                        RalroDorLog.warn("diagnostics_upload",
                                "request=" + diagnosticsRequestId + " result=not-recorded");
                default -> {
                }
            }
        } catch (Throwable t) {
            try {
                RalroDorLog.warn("diagnostics_error", "class=" + t.getClass().getSimpleName());
            } catch (Throwable ignored) {
            }
        }
    }

    /** Adapter from the persisted diagnostics marker to {@link DiagnosticsDispatch.Store}. */
    private static DiagnosticsDispatch.Store store(Context context) {
        return new DiagnosticsDispatch.Store() {
            @Override
            public String lastServicedRequestId() {
                // Each accessor takes a fresh snapshot, so the values reflect the stored state at
                // the moment dispatch asks.
                return DeviceStateStore.snapshot(context).diagnosticsRequestId;
            }

            @Override
            public long lastAttemptEpochMs() {
                return DeviceStateStore.snapshot(context).diagnosticsAttemptEpochMs;
            }

            @Override
            public boolean markServiced(String requestId, long epochMs) {
                return DeviceStateStore.markDiagnosticsServiced(context, requestId, epochMs);
            }
        };
    }

    private static void upload(Context context, URL controlPlaneOrigin, String requestId) throws Exception {
        DeviceStateStore.Snapshot snap = DeviceStateStore.snapshot(context);
        if (!snap.configured) {
            throw new IOException("device is not enrolled");
        }
        // An empty reason means logcat may be collected. Any other reason goes into the payload
        // and leaves logcat null.
        String omitted = DiagnosticsPayload.logcatOmissionReason(snap.policy.debuggingAllowed);
        List<String> logcat = omitted.isEmpty() ? logcatTail() : null;
        JSONObject payload = DiagnosticsPayload.build(
                snap.deviceId,
                requestId,
                snap.appliedRevision,
                DeviceDiagnostics.asJson(context),
                RalroDorLog.recentEntries(),
                logcat,
                omitted,
                System.currentTimeMillis());
        // Only protocol, host and port come from the origin; any path, query or user info on it is
        // dropped in favour of PATH. A port of -1 keeps the scheme's default.
        URL url = new URL(controlPlaneOrigin.getProtocol(), controlPlaneOrigin.getHost(),
                controlPlaneOrigin.getPort(), PATH);
        post(url, snap.token, payload);
    }

    private static void post(URL url, String token, JSONObject payload) throws IOException {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = RemoteSyncClient.open(url, "POST", token);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body length is fixed before the output stream is opened, so the request is sent with
        // a known length. For example, a 5,000-byte body sends Content-Length 5000.
        conn.setFixedLengthStreamingMode(body.length);
        // The stream is closed before the status is read, so the full body is sent first.
        try (OutputStream stream = conn.getOutputStream()) {
            stream.write(body);
        }
        try {
            int status = conn.getResponseCode();
            // A non-2xx status throws out of upload, so dispatch does not see that attempt as
            // completed.
            if (status < 200 || status >= 300) {
                throw new IOException("diagnostics upload returned HTTP " + status);
            }
            // The response body is read, bounded, and ignored.
            RemoteSyncClient.readBounded(conn.getInputStream(), MAX_RESPONSE_BYTES);
        } finally {
            // The connection is disconnected on every path, including a rejected status.
            conn.disconnect();
        }
    }

    /**
     * Collects a bounded tail of this app's own {@code logcat}: newest lines kept, max 200
     * lines or {@value #MAX_LOGCAT_BYTES} characters, waiting at most
     * {@value #LOGCAT_DEADLINE_MS} milliseconds for the reader. Reads on a separate thread so
     * a wedged {@code logcat} process cannot stall the upload past its deadline. Returns
     * whatever was collected, possibly nothing, on any failure.
     */
    private static List<String> logcatTail() {
        Deque<String> lines = new ArrayDeque<>();
        Process process = null;
        try {
            process = new ProcessBuilder("logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid())
                    .redirectErrorStream(true)
                    .start();
            Process p = process;
            // p is a final copy of process, so the lambda can capture it.
            Thread reader = new Thread(() -> drain(p, lines), "ralrodor-logcat");
            // A daemon thread cannot keep the process alive if it is still blocked when the
            // deadline passes.
            reader.setDaemon(true);
            reader.start();
            // The wait is capped at the deadline whether or not the reader has finished.
            reader.join(LOGCAT_DEADLINE_MS);
        } catch (Throwable ignored) {
            // Optional section: any logcat failure still lets the status payload upload.
        } finally {
            if (process != null) {
                // Destroying logcat closes its output, which ends or breaks the reader's readLine.
                // This happens on timeout as well as on failure.
                process.destroy();
            }
        }
        // The reader thread may still be appending, so the copy is taken under the same lock it
        // uses.
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private static void drain(Process process, Deque<String> sink) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            int bytes = 0;
            while ((line = reader.readLine()) != null) {
                String safe = RalroDorLog.safe(line);
                if (safe.isEmpty()) {
                    continue;
                }
                synchronized (sink) {
                    sink.addLast(safe);
                    // The budget counts characters plus one per line for the newline, not encoded
                    // bytes. With 200-character lines the byte cap bites first: 163 lines times
                    // 201 is 32,763, and a 164th line would exceed 32,768.
                    bytes += safe.length() + 1;
                    // Eviction drops the oldest lines first, so the newest lines survive. The
                    // isEmpty check stops the loop even when one line alone is over budget,
                    // leaving nothing.
                    while (!sink.isEmpty()
                            && (sink.size() > 200
                                    || bytes > MAX_LOGCAT_BYTES)) {
                        bytes -= sink.removeFirst().length() + 1;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Keep whatever logcat yielded before this reader stopped.
        }
    }
}
