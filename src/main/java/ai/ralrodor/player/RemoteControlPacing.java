package ai.ralrodor.player;

import java.util.concurrent.TimeUnit;

/** Bounded, heartbeat-delivered remote control polling policy. */
final class RemoteControlPacing {
    /** How long after the last served request polling runs at {@link #ACTIVE_POLL_MS}. */
    static final long ACTIVE_WINDOW_MS = TimeUnit.SECONDS.toMillis(60L);

    /** Poll interval while the control session is active. */
    static final long ACTIVE_POLL_MS = TimeUnit.SECONDS.toMillis(2L);

    private RemoteControlPacing() {}

    /**
     * Interval until the next desired-state poll.
     *
     * <p>Returns the configured {@code minSeconds} (at least 10 s) when there was no attempt, the last
     * attempt is older than {@link #ACTIVE_WINDOW_MS}, or the clock went backwards; otherwise the
     * active cadence, never longer than the configured interval.
     */
    static long nextPollDelayMs(long lastAttemptEpochMs, long nowEpochMs, int minSeconds) {
        // A configured value below 10 s is raised to 10 s; for example 3 becomes 10,000 ms.
        long ordinary = TimeUnit.SECONDS.toMillis(Math.max(10, minSeconds));
        if (lastAttemptEpochMs <= 0L) return ordinary;
        long elapsed = nowEpochMs - lastAttemptEpochMs;
        // A backwards clock returns the ordinary interval, the same result as no recent attempt.
        if (elapsed < 0L || elapsed >= ACTIVE_WINDOW_MS) return ordinary;
        // The ordinary interval is at least 10 s, so this is always 2,000 ms; min keeps the fast
        // rate from ever being slower than ordinary.
        return Math.min(ACTIVE_POLL_MS, ordinary);
    }

    /** Whether the device is currently on the fast cadence. */
    static boolean isActive(long lastAttemptEpochMs, long nowEpochMs) {
        if (lastAttemptEpochMs <= 0L) return false;
        long elapsed = nowEpochMs - lastAttemptEpochMs;
        // Unlike nextPollDelayMs, a future timestamp counts as inactive here.
        return elapsed >= 0L && elapsed < ACTIVE_WINDOW_MS;
    }
}
