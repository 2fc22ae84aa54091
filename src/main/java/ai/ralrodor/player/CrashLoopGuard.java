package ai.ralrodor.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Crash-loop protection for the HOME-reclamation behaviour:
 *
 * <ul>
 *   <li><b>A device configured without kiosk lock is left alone.</b> Its
 *       launches are not counted and HOME is not reclaimed for it.</li>
 *   <li><b>A long crash loop cedes HOME automatically.</b>
 *       {@link #onProcessStart} counts consecutive process starts that never
 *       confirmed a focused UI ({@link #onUiFocused}). After
 *       {@link #THRESHOLD} in a row the guard makes the app ineligible as
 *       HOME and records that it did so.</li>
 * </ul>
 *
 * <p>Ceding is not permanent: a later confirmed focused UI clears the counter
 * and, if the guard had ceded HOME, makes the app HOME-eligible again
 * ({@link #onUiFocused}).</p>
 */
final class CrashLoopGuard {
    /** Consecutive unfocused process starts before HOME reclamation stops. */
    static final int THRESHOLD = 5;

    /**
     * These key names are the stored format; renaming one silently drops the saved counter or
     * ceded flag.
     */
    private static final String PREFS = "ralrodor_crash_guard_v1";
    private static final String CONSECUTIVE_UNFOCUSED_LAUNCHES = "consecutive_unfocused_launches";
    private static final String CEDED_BY_GUARD = "ceded_by_guard";

    private CrashLoopGuard() {
    }

    /** Counts a process start that has not yet confirmed a focused UI. */
    static void onProcessStart(Context context) {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        // Exempt devices return before the counter is touched, so their launches are never
        // counted.
        if (isDeliberatelyNotKiosk(state.configured, state.policy.kioskLocked)) {
            // Configured without kiosk lock: the stock launcher is wanted, so
            // these launches are not counted.
            return;
        }
        SharedPreferences prefs = preferences(context);
        // A fresh install starts at 0, so the first counted start stores 1.
        int launches = prefs.getInt(CONSECUTIVE_UNFOCUSED_LAUNCHES, 0) + 1;
        prefs.edit().putInt(CONSECUTIVE_UNFOCUSED_LAUNCHES, launches).apply();
        // The ceded flag stops every start past the threshold from calling setHomeEligible again;
        // with THRESHOLD 5 that happens on the fifth start.
        if (exceeded(launches) && !prefs.getBoolean(CEDED_BY_GUARD, false)) {
            DevicePolicyController.setHomeEligible(context, false);
            prefs.edit().putBoolean(CEDED_BY_GUARD, true).apply();
            RalroDorLog.warn("crash_loop_guard", "ceded HOME after " + launches
                    + " consecutive unfocused launches");
        }
    }

    /** Called once the UI has been confirmed focused; resets the counter and reclaims HOME if ceded. */
    static void onUiFocused(Context context) {
        SharedPreferences prefs = preferences(context);
        // The counter is reset before the exemption check, so it clears even on exempt devices.
        prefs.edit().putInt(CONSECUTIVE_UNFOCUSED_LAUNCHES, 0).apply();
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        if (isDeliberatelyNotKiosk(state.configured, state.policy.kioskLocked)) {
            return;
        }
        // HOME is given back only if this guard took it away, not when it was set ineligible by
        // other means.
        if (prefs.getBoolean(CEDED_BY_GUARD, false)) {
            DevicePolicyController.setHomeEligible(context, true);
            prefs.edit().putBoolean(CEDED_BY_GUARD, false).apply();
            RalroDorLog.info("crash_loop_guard", "reclaimed HOME after a genuine rendered frame");
        }
    }

    /** HOME was made eligible again by other means (a boot relaunch), so the guard may cede anew. */
    static void onHomeReclaimed(Context context) {
        preferences(context).edit().putBoolean(CEDED_BY_GUARD, false).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** {@code launches >= THRESHOLD}. */
    static boolean exceeded(int consecutiveUnfocusedLaunches) {
        return consecutiveUnfocusedLaunches >= THRESHOLD;
    }

    /**
     * Configured but not kiosk-locked: the stock launcher is the wanted
     * behaviour, exempt from both launch counting and HOME reclamation.
     */
    static boolean isDeliberatelyNotKiosk(boolean configured, boolean kioskLocked) {
        // An unconfigured device is never exempt, whatever its kiosk flag says.
        return configured && !kioskLocked;
    }
}
