package ai.ralrodor.player;

import java.util.regex.Pattern;

/**
 * Pure decisions for answering a portal diagnostics request.
 *
 * <p>A serviced request id is never uploaded twice, and a new id waits
 * {@link #MIN_INTERVAL_MS} after the last serviced one. Unlike remote commands the upload runs
 * first and the id is recorded second, so a failed upload is retried on a later heartbeat.</p>
 */
final class DiagnosticsDispatch {
    /** Minimum spacing between two serviced diagnostics requests. */
    static final long MIN_INTERVAL_MS = 30_000L;

    /** Request and command ids: 1 to 64 of letters, digits, '.', '_', ':' and '-', opening on a letter or digit. */
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]{0,63}");

    private DiagnosticsDispatch() {
    }

    static boolean isValidRequestId(String id) {
        return id != null && REQUEST_ID.matcher(id).matches();
    }

    static Outcome dispatch(Store store, Uploader uploader, String requestId, long nowEpochMs) {
        // Invalid and repeated ids are dropped before the throttle is consulted.
        if (!isValidRequestId(requestId) || requestId.equals(store.lastServicedRequestId())) {
            return Outcome.SKIPPED;
        }
        long lastAttempt = store.lastAttemptEpochMs();
        // Example: a last attempt at 100,000 and now at 120,000 gives 20,000 ms elapsed, which is
        // under 30,000, so the request is skipped.
        long elapsed = nowEpochMs - lastAttempt;
        // No earlier attempt or a clock that went backwards does not hold the request back.
        if (lastAttempt > 0L && elapsed >= 0L && elapsed < MIN_INTERVAL_MS) {
            return Outcome.SKIPPED;
        }
        try {
            uploader.upload(requestId);
        } catch (Exception error) {
            // Nothing is recorded on this path, so the same id can be offered again.
            return Outcome.FAILED;
        }
        // markServiced runs only after a successful upload, keeping the upload-then-record order.
        return store.markServiced(requestId, nowEpochMs) ? Outcome.UPLOADED : Outcome.NOT_RECORDED;
    }

    enum Outcome {
        /** Invalid, already serviced or throttled: nothing ran. */
        SKIPPED,
        UPLOADED,
        /** The upload threw; nothing was recorded. */
        FAILED,
        /** Uploaded, but the serviced marker was not committed. */
        NOT_RECORDED
    }

    interface Store {
        String lastServicedRequestId();

        long lastAttemptEpochMs();

        /** Records the id; called after a successful upload. */
        boolean markServiced(String requestId, long epochMs);
    }

    interface Uploader {
        void upload(String requestId) throws Exception;
    }
}
