/*
 * Gates Maintenance Mode behind a technician PIN and tracks the resulting session. verify checks a
 * persisted wall-clock lockout first, then compares the PIN against the policy hash from
 * DeviceStateStore through MaintenancePinHasher, keeping a wrong-attempt counter in private
 * SharedPreferences. The session lives in static volatile fields. beginSession opens it,
 * touchSession extends it, and every read goes through isMaintenanceModeActive, which ends a
 * session lazily once sessionExpired reports it past its deadline. Session times use the
 * elapsed-realtime clock, so callers must pass nowMs values from that same clock.
 */
package ai.ralrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Portal-managed technician PIN gate for Maintenance Mode.
 *
 * <p>The managed PBKDF2 hash, wrong-attempt count, timed lockout and
 * inactivity session remain local; the PIN and derived key are never written
 * to logs.
 */
final class MaintenancePinController {
    private static final String PREFERENCES = "ralrodor_maintenance_pin_v1";
    /**
     * Failures so far since the last success or lockout; it returns to 0 on success and when a
     * lockout starts.
     */
    private static final String ATTEMPTS = "attempts";
    /**
     * Stored on the wall clock, unlike session times, so the lockout survives a process restart.
     */
    private static final String LOCKOUT_UNTIL = "lockout_until_epoch_ms";

    static final int MAX_ATTEMPTS = 5;
    /**
     * Five minutes, 300000 ms.
     */
    static final long LOCKOUT_MS = 5L * 60_000L;
    static final long SESSION_TIMEOUT_MS =
            TimeUnit.MINUTES.toMillis(20);

    enum Result {
        OK,
        WRONG_PIN,
        LOCKED_OUT,
        NOT_CONFIGURED
    }

    enum SessionEnd {
        NONE,
        TECHNICIAN_RELOCK,
        SESSION_EXPIRED
    }

    /**
     * The outcome of one verify call; lockoutRemainingMs is non-zero only for LOCKED_OUT.
     */
    static final class Verdict {
        final Result result;
        final long lockoutRemainingMs;

        Verdict(Result result, long lockoutRemainingMs) {
            this.result = result;
            this.lockoutRemainingMs = lockoutRemainingMs;
        }
    }

    // Session state is in memory only, so a restart ends any session.
    private static volatile boolean maintenanceModeActive;
    private static volatile long sessionStartedAtMs;
    private static volatile long sessionDeadlineMs;
    /**
     * Stays set after a session ends, so the UI can tell a relock from an expiry, until
     * beginSession resets it to NONE.
     */
    private static volatile SessionEnd lastSessionEnd = SessionEnd.NONE;

    /**
     * Only isMaintenanceModeActive reads this supplier; the other session methods take nowMs from
     * the caller.
     */
    private static LongSupplier elapsedRealtimeClock =
            () -> SystemClock.elapsedRealtime();

    static void setElapsedRealtimeClockForTesting(
            LongSupplier clock) {
        // Passing null restores the real elapsedRealtime clock.
        elapsedRealtimeClock = clock == null
                ? () -> SystemClock.elapsedRealtime()
                : clock;
    }

    private MaintenancePinController() {
    }

    static Verdict verify(Context context, String submittedPin) {
        final SharedPreferences prefs = preferences(context);
        final long now = System.currentTimeMillis();
        final long lockoutUntil = prefs.getLong(LOCKOUT_UNTIL, 0L);
        // A locked-out device is refused before the hash is loaded or the PIN is derived, and the
        // attempt is not counted.
        if (now < lockoutUntil) {
            return new Verdict(Result.LOCKED_OUT, lockoutUntil - now);
        }

        final DeviceStateStore.Snapshot state =
                DeviceStateStore.snapshot(context);
        final String storedHash = state.policy.maintenancePinHash;
        // With no stored verifier the PIN is never checked, and no attempt is recorded.
        if (storedHash == null || storedHash.isEmpty()) {
            return new Verdict(Result.NOT_CONFIGURED, 0L);
        }

        final boolean accepted = MaintenancePinHasher.verify(
                submittedPin, storedHash);
        if (accepted) {
            // Success clears both the counter and any expired lockout marker.
            prefs.edit()
                    .putInt(ATTEMPTS, 0)
                    .remove(LOCKOUT_UNTIL)
                    .apply();
            return new Verdict(Result.OK, 0L);
        }

        final int attempts = prefs.getInt(ATTEMPTS, 0) + 1;
        final SharedPreferences.Editor edit = prefs.edit();
        // Example: four failures are stored, and the fifth makes 5 >= MAX_ATTEMPTS. The count goes
        // back to 0 and the lockout ends at now + 300000, so the next five tries start fresh.
        if (attempts >= MAX_ATTEMPTS) {
            edit.putInt(ATTEMPTS, 0)
                    .putLong(LOCKOUT_UNTIL, now + LOCKOUT_MS)
                    .apply();
            return new Verdict(Result.LOCKED_OUT, LOCKOUT_MS);
        }
        edit.putInt(ATTEMPTS, attempts).apply();
        return new Verdict(Result.WRONG_PIN, 0L);
    }

    static boolean isMaintenanceModeActive() {
        // Any read can end a session as a side effect, recording SESSION_EXPIRED.
        if (!maintenanceModeActive) return false;
        final long now = elapsedRealtimeClock.getAsLong();
        if (sessionExpired(
                true, sessionStartedAtMs, sessionDeadlineMs, now)) {
            endSession(SessionEnd.SESSION_EXPIRED);
            return false;
        }
        return true;
    }

    /**
     * nowMs must come from the same clock as elapsedRealtimeClock, or the expiry check compares
     * unrelated times.
     */
    static void beginSession(long nowMs) {
        sessionStartedAtMs = nowMs;
        sessionDeadlineMs = nowMs + SESSION_TIMEOUT_MS;
        lastSessionEnd = SessionEnd.NONE;
        maintenanceModeActive = true;
    }

    static void touchSession(long nowMs) {
        // An already-expired session is ended here instead of being revived.
        if (!isMaintenanceModeActive()) return;
        if (nowMs < sessionStartedAtMs) {
            // Clamp an apparent clock step backward.
            sessionStartedAtMs = nowMs;
        }
        // Sliding window: a touch at 61000 sets the deadline to 61000 + 1200000 = 1261000.
        sessionDeadlineMs = nowMs + SESSION_TIMEOUT_MS;
    }

    static long sessionRemainingMs(long nowMs) {
        if (!isMaintenanceModeActive()) return 0L;
        // Clamped so a late caller never sees a negative remainder.
        return Math.max(0L, sessionDeadlineMs - nowMs);
    }

    static long sessionDeadlineMs() {
        return isMaintenanceModeActive() ? sessionDeadlineMs : 0L;
    }

    static void endSession(SessionEnd reason) {
        maintenanceModeActive = false;
        sessionStartedAtMs = 0L;
        sessionDeadlineMs = 0L;
        lastSessionEnd = reason;
    }

    static SessionEnd lastSessionEnd() {
        return lastSessionEnd;
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context so the same preferences file is reached from any caller's
        // Context.
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // A session expires at its deadline, or when the clock reads earlier
    // than the session start.
    static boolean sessionExpired(boolean active, long startedAtMs,
            long deadlineMs, long nowMs) {
        // Example: with start 10000 and deadline 1210000, a now of 1210000 has expired, and so has
        // a now of 5000.
        if (!active) return false;
        if (nowMs >= deadlineMs) return true;
        if (nowMs < startedAtMs) return true;
        return false;
    }
}
