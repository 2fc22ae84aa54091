package ai.ralrodor.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure heartbeat dispatch decisions for remote control.
 *
 * <p>The last-actioned id is persisted and a matching id is never re-executed. A changed id is
 * rate-limited by a minimum interval since the last attempt.
 */
final class RemoteControlDispatch {
    /** Minimum spacing between two executed non-screenshot commands. */
    static final long MIN_INTERVAL_MS = 1500L;
    /** Minimum spacing between serviced screenshot requests. */
    static final long SCREENSHOT_MIN_INTERVAL_MS = 5000L;

    /** The spacing this command's kind is held to: screenshots use the longer floor. */
    static long minIntervalMs(RemoteCommand command) {
        return command != null && command.kind == RemoteCommand.Kind.SCREENSHOT
                ? SCREENSHOT_MIN_INTERVAL_MS : MIN_INTERVAL_MS;
    }

    private RemoteControlDispatch() {}

    /**
     * Whether a command delivered in the current heartbeat should be executed now.
     *
     * <p>A valid command is served unless its id was already serviced or the minimum interval since
     * the last attempt has not elapsed. No previous attempt or a clock that went backwards allows it.
     */
    static boolean shouldServe(String lastServicedId, long lastAttemptEpochMs, RemoteCommand command, long nowEpochMs) {
        if (command == null || !DiagnosticsDispatch.isValidRequestId(command.id)) return false;
        if (command.id.equals(lastServicedId)) return false;
        // The subtraction runs before the guards below; a zero or negative last attempt or a
        // backwards clock still allows serving.
        long elapsed = nowEpochMs - lastAttemptEpochMs;
        // With a last attempt at 10,000 and a screenshot at 14,000, elapsed is 4,000 < 5,000, so
        // it waits; a tap at the same time would run, since 4,000 >= 1,500.
        return lastAttemptEpochMs <= 0L || elapsed < 0L || elapsed >= minIntervalMs(command);
    }

    static List<Outcome> dispatchAll(Store store, Executor executor, List<RemoteCommand> commands,
            boolean allowed, long nowEpochMs) {
        List<Outcome> outcomes = new ArrayList<>();
        // A null list yields an empty outcome list, not null.
        if (commands == null) return outcomes;
        for (RemoteCommand command : commands) {
            Outcome outcome = dispatch(store, executor, command, allowed, nowEpochMs);
            outcomes.add(outcome);
            // Stop at a new command that is only waiting out the throttle so a later one cannot
            // leapfrog it, and stop when dispatch is disabled or the id could not be recorded.
            if (outcome == Outcome.SKIPPED && command != null
                    && DiagnosticsDispatch.isValidRequestId(command.id)
                    && !command.id.equals(store.lastServicedCommandId()) && allowed
                    || outcome == Outcome.DISABLED || outcome == Outcome.NOT_RECORDED) break;
        }
        return outcomes;
    }

    /** Executes one command unless it was already serviced, is throttled, or could not be recorded. */
    static Outcome dispatch(Store store, Executor executor, RemoteCommand command, boolean allowed, long nowEpochMs) {
        // Invalid or null commands are checked before the allowed flag, so they report SKIPPED
        // even while dispatch is disabled.
        if (command == null || !DiagnosticsDispatch.isValidRequestId(command.id)) return Outcome.SKIPPED;
        if (!allowed) return Outcome.DISABLED;
        if (!shouldServe(store.lastServicedCommandId(), store.lastAttemptEpochMs(), command, nowEpochMs)) {
            return Outcome.SKIPPED;
        }
        // The id is stored before execution, so a command that throws or kills the process is
        // never retried with the same id.
        if (!store.markServiced(command.id, nowEpochMs)) return Outcome.NOT_RECORDED;
        try {
            executor.execute(command);
            return Outcome.EXECUTED;
        } catch (Exception ignored) {
            return Outcome.FAILED;
        }
    }

    enum Outcome {
        SKIPPED,
        DISABLED,
        NOT_RECORDED,
        EXECUTED,
        FAILED
    }

    interface Store {
        String lastServicedCommandId();

        long lastAttemptEpochMs();

        /** Records the id; called before {@link Executor#execute} runs. */
        boolean markServiced(String commandId, long attemptEpochMs);
    }

    interface Executor {
        void execute(RemoteCommand command) throws Exception;
    }
}
