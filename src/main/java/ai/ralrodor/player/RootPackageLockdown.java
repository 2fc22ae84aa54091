package ai.ralrodor.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uses a superuser shell to release and restore disabled system packages and to move the
 * Home role. Whether the app can elevate is probed once and cached.
 */
final class RootPackageLockdown {
    /**
     * Bumping the suffix starts from an empty store; the released record and the probe result are
     * not carried over.
     */
    private static final String PREFERENCES = "ralrodor_root_lockdown_v1";
    /**
     * Stored as one newline-joined string, so a package name can never contain a newline.
     */
    private static final String RELEASED_PACKAGES = "released_packages";
    // A positive result is kept; a negative result is probed again once it is older than the TTL.
    private static final String CAN_ELEVATE = "app_can_elevate";
    private static final String CAN_ELEVATE_AT = "app_can_elevate_probed_at_epoch_ms";
    /**
     * Six hours: a failed probe at 09:00 is retried by the first check at or after 15:00.
     */
    static final long NEGATIVE_PROBE_TTL_MS = TimeUnit.HOURS.toMillis(6);
    /**
     * Applies to each privileged command separately, so a restore of N packages can wait up to N
     * times this.
     */
    private static final int TIMEOUT_SECONDS = 15;
    // Always-included targets; HOME launchers are added when the candidates are listed.
    private static final String[] FIXED_LOCKDOWN_TARGETS = {
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller"
    };
    /**
     * Holds only the current process's answer; null means this process has not settled a value
     * yet.
     */
    private static volatile Boolean elevationCache;
    private static final Object ELEVATION_LOCK = new Object();
    /**
     * Keeps status polling from starting more than one probe thread at a time.
     */
    private static final AtomicBoolean probeInFlight = new AtomicBoolean(false);

    private RootPackageLockdown() {
    }

    /**
     * Asynchronous write; a crash before it lands loses the record. An empty list stores an empty
     * string, which reads back as nothing pending.
     */
    static void persistReleased(Context context, List<String> packages) {
        preferences(context)
                .edit()
                .putString(RELEASED_PACKAGES, String.join("\n", packages))
                .apply();
    }

    /**
     * Synchronous write that reports whether the removal reached storage, for callers that must
     * not continue on failure.
     */
    static boolean clearPersistedReleasedNow(Context context) {
        return preferences(context)
                .edit()
                .remove(RELEASED_PACKAGES)
                .commit();
    }

    static void clearPersistedReleased(Context context) {
        preferences(context)
                .edit()
                .remove(RELEASED_PACKAGES)
                .apply();
    }

    static List<String> persistedReleased(Context context) {
        String value = preferences(context).getString(RELEASED_PACKAGES, "");
        if (value == null || value.isEmpty()) return Collections.emptyList();
        // Only an empty stored string yields an empty list; split drops trailing empty entries, so
        // a trailing newline adds none.
        return Arrays.asList(value.split("\n"));
    }

    static void restoreAnyPendingRelease(Context context, boolean enrollmentRevoked) {
        // The persisted record lists the packages this installation released.
        List<String> packages = persistedReleased(context);
        boolean pending = !packages.isEmpty();
        // Short-circuits so that no probe runs when nothing is pending or enrollment is revoked.
        boolean restorable = pending && !enrollmentRevoked && canElevate(context);
        switch (pendingReleaseAction(pending, restorable, enrollmentRevoked)) {
            case ABANDON_REVOKED:
                RalroDorLog.warn("root_lockdown_restore_skipped",
                        "reason=enrollment_revoked pending=" + packages.size() + " action=record_dropped");
                // Revocation drops the record without touching the packages, so they stay enabled.
                clearPersistedReleased(context);
                return;
            case SKIP_CANNOT_ELEVATE:
                RalroDorLog.warn("root_lockdown_restore_skipped",
                        "reason=cannot_elevate pending=" + packages.size());
                // The record is kept so a later call can restore once elevation works.
                return;
            case RESTORE:
                restoreDisabledPackages(packages);
                // Cleared even if some disable commands failed, since restoreDisabledPackages does
                // not report failures.
                clearPersistedReleased(context);
                return;
            case NOTHING_PENDING:
            default:
                return;
        }
    }

    /** Pure decision table, free of Android and privileged-command side effects. */
    static PendingAction pendingReleaseAction(boolean pending, boolean restorable, boolean revoked) {
        // Order matters: revocation wins over the ability to elevate, and an empty record wins
        // over both.
        if (!pending) return PendingAction.NOTHING_PENDING;
        if (revoked) return PendingAction.ABANDON_REVOKED;
        if (!restorable) return PendingAction.SKIP_CANNOT_ELEVATE;
        return PendingAction.RESTORE;
    }

    enum PendingAction {
        NOTHING_PENDING,
        RESTORE,
        SKIP_CANNOT_ELEVATE,
        ABANDON_REVOKED
    }

    private static SharedPreferences preferences(Context context) {
        // The application context keeps an activity context from being held by the preferences
        // lookup.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * May block on a superuser probe. On the main thread it never probes and only returns the
     * known value, treating an unknown one as {@code false}.
     */
    static boolean canElevate(Context context) {
        Boolean cached = elevationCache;
        if (cached != null) return cached;
        // The main thread never blocks on a superuser process, which could take up to the command
        // timeout.
        if (isMainThread()) {
            Boolean known = knownElevation(context);
            return known != null && known;
        }
        synchronized (ELEVATION_LOCK) {
            // Checked again under the lock so concurrent callers share one probe result.
            if (elevationCache != null) return elevationCache;
            SharedPreferences preferences = preferences(context);
            boolean hadValue = preferences.contains(CAN_ELEVATE);
            boolean cachedValue = preferences.getBoolean(CAN_ELEVATE, false);
            long probedAt = preferences.getLong(CAN_ELEVATE_AT, 0L);
            boolean value = shouldProbe(hadValue, cachedValue, probedAt, System.currentTimeMillis())
                    ? probeAndRecord(preferences)
                    : cachedValue;
            // Cached for the rest of the process, so an expired negative result is re-probed only
            // in a later process.
            elevationCache = value;
            return value;
        }
    }

    /**
     * Non-blocking read of the last known value, {@code false} when none is stored. Starts a
     * background probe when the stored value is missing or stale.
     */
    static boolean canElevateForStatus(Context context) {
        Boolean cached = elevationCache;
        if (cached != null) return cached;
        SharedPreferences preferences = preferences(context);
        boolean hadValue = preferences.contains(CAN_ELEVATE);
        boolean cachedValue = preferences.getBoolean(CAN_ELEVATE, false);
        long probedAt = preferences.getLong(CAN_ELEVATE_AT, 0L);
        if (shouldProbe(hadValue, cachedValue, probedAt, System.currentTimeMillis())) {
            probeInBackground(context);
        }
        // A stale negative still reads as false until the background probe records a new value.
        return hadValue && cachedValue;
    }

    /** The last known value, or {@code null} when nothing has been probed yet. */
    static Boolean knownElevation(Context context) {
        Boolean cached = elevationCache;
        if (cached != null) return cached;
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(CAN_ELEVATE)) return null;
        return preferences.getBoolean(CAN_ELEVATE, false);
    }

    /**
     * Only a missing value or an expired negative result needs a new probe; a missing or
     * future timestamp counts as expired.
     */
    static boolean shouldProbe(boolean hasCachedValue, boolean cachedCanElevate, long probedAt, long now) {
        // A positive result never expires. Example: probedAt 1000, now 500 is a clock jump
        // backwards and forces a probe.
        return !hasCachedValue
                || (!cachedCanElevate
                && (probedAt <= 0
                || now < probedAt
                || now - probedAt >= NEGATIVE_PROBE_TTL_MS));
    }

    static boolean outputProvesRoot(String output) {
        if (output == null) return false;
        // Splits id output such as "uid=0(root) gid=0(root)" on spaces, commas and parentheses, so
        // the first token is "uid=0".
        for (String rawToken : output.split("[\\s,()]+")) {
            String token = rawToken.trim().toLowerCase(Locale.US);
            if (!token.startsWith("uid=")) continue;
            int cursor = 4;
            while (cursor < token.length() && Character.isDigit(token.charAt(cursor))) cursor++;
            // "uid=" with no digits is skipped; only the first uid token with digits decides the
            // result.
            if (cursor == 4) continue;
            // Compares the digit string itself, so "uid=00" is not treated as root.
            return "0".equals(token.substring(4, cursor));
        }
        return false;
    }

    private static boolean probeAndRecord(SharedPreferences preferences) {
        // A failed su run yields null and is recorded as a negative result with the current time.
        boolean value = outputProvesRoot(runSu("id"));
        preferences.edit()
                .putBoolean(CAN_ELEVATE, value)
                .putLong(CAN_ELEVATE_AT, System.currentTimeMillis())
                .apply();
        RalroDorLog.info("root_elevation_probe", "app_can_elevate=" + value);
        return value;
    }

    private static void probeInBackground(Context context) {
        // Returns at once if another probe is already running.
        if (!probeInFlight.compareAndSet(false, true)) return;
        Context appContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            try {
                canElevate(appContext);
            } catch (RuntimeException ignored) {
                // runSu already converts process/IO failures to null.
            } finally {
                probeInFlight.set(false);
            }
        }, "ralrodor-elevation-probe");
        // A daemon thread does not keep the process alive while waiting on su.
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean isMainThread() {
        try {
            // Looper is unavailable in plain JVM runs; any failure counts as not the main thread.
            return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Lockdown candidates currently disabled by the user. */
    static List<String> observeDisabledLockdownTargets(Context context) {
        List<String> disabled = new ArrayList<>();
        for (String candidate : lockdownCandidates(context)) {
            // Only packages the user disabled count; packages disabled by other means are not
            // listed.
            if (isDisabledByUserAction(context, candidate)) disabled.add(candidate);
        }
        return disabled;
    }

    /** Fixed targets plus every other HOME launcher, including disabled ones. */
    private static Set<String> lockdownCandidates(Context context) {
        Set<String> out = new LinkedHashSet<>(Arrays.asList(FIXED_LOCKDOWN_TARGETS));
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            for (ResolveInfo info : context.getPackageManager()
                    .queryIntentActivities(home, PackageManager.MATCH_DISABLED_COMPONENTS)) {
                if (info.activityInfo == null) continue;
                String packageName = info.activityInfo.packageName;
                // This app's own package is excluded so it is never listed as a lockdown target.
                if (packageName != null && !packageName.equals(context.getPackageName())) {
                    out.add(packageName);
                }
            }
        } catch (RuntimeException ignored) {
            // Fixed core targets remain usable.
        }
        return out;
    }

    private static boolean isDisabledByUserAction(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationEnabledSetting(packageName)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** {@code pm} commands run through {@code sh -c}. */
    static String releaseCommand(String packageName) {
        // The package name is concatenated into a shell command unquoted.
        return "pm enable " + packageName;
    }

    static String restoreCommand(String packageName) {
        return "pm disable-user " + packageName;
    }

    /** Enables every disabled package except the given one and returns those that succeeded. */
    static List<String> releaseDisabledPackages(String launcherPackage) {
        // Lists every disabled package on the device, not only lockdown candidates; a failed
        // listing releases nothing.
        List<String> alreadyDisabled = listDisabledPackages();
        List<String> released = new ArrayList<>();
        for (String packageName : alreadyDisabled) {
            if (launcherPackage.equals(packageName)) continue;
            // Only packages whose enable command exited 0 are returned, so only those are later
            // disabled again.
            if (runSu(releaseCommand(packageName)) != null) released.add(packageName);
        }
        return released;
    }

    static void restoreDisabledPackages(List<String> packages) {
        // Failures are ignored; each command still runs with its own timeout.
        for (String packageName : packages) runSu(restoreCommand(packageName));
    }

    /** Sets the Home activity as superuser and checks that HOME now resolves to it. */
    static boolean claimHomeIfRootAvailable(String packageName) {
        if (runSu("cmd package set-home-activity " + packageName) == null) return false;
        String resolved = runSu("cmd package resolve-activity --brief"
                + " -a android.intent.action.MAIN"
                + " -c android.intent.category.HOME");
        // Verification is a substring match on the brief resolver output with spaces removed,
        // ignoring case.
        return resolved != null && resolved.replace(" ", "")
                .toLowerCase(Locale.US)
                .contains(packageName.replace(" ", "").toLowerCase(Locale.US));
    }

    /**
     * Attempts to return Android's Home role to one enabled external HOME implementation through
     * the superuser shell, and reports whether HOME resolves to it afterwards.
     */
    static RevocationRecovery.Home restoreExternalHomeIfRootAvailable(Context context) {
        String component = enabledExternalHomeComponent(context);
        // No eligible external launcher means nothing was attempted and HOME stays with this app.
        if (component == null) return RevocationRecovery.Home.STILL_RALRODOR;
        if (runSu("cmd package set-home-activity " + component) == null) {
            // Unmeasured distinguishes a failed command from a completed check that did not find
            // the component.
            return RevocationRecovery.Home.UNMEASURED;
        }
        String resolved = runSu("cmd package resolve-activity --brief"
                + " -a android.intent.action.MAIN"
                + " -c android.intent.category.HOME");
        if (resolved == null) return RevocationRecovery.Home.UNMEASURED;
        // The resolver prints the short form (package/.Activity) for an activity inside its own
        // package, so both forms count.
        String brief = resolved.replace(" ", "").toLowerCase(Locale.US);
        boolean verified = brief.contains(component.replace(" ", "").toLowerCase(Locale.US))
                || brief.contains(ComponentName.unflattenFromString(component)
                        .flattenToShortString().replace(" ", "").toLowerCase(Locale.US));
        return verified
                ? RevocationRecovery.Home.EXTERNAL_VERIFIED
                : RevocationRecovery.Home.STILL_RALRODOR;
    }

    static String enabledExternalHomeComponent(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            List<String> candidates = new ArrayList<>();
            // Flag 0 leaves out disabled launchers, unlike lockdownCandidates.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
                if (info.activityInfo == null) continue;
                String packageName = info.activityInfo.packageName;
                String activityName = info.activityInfo.name;
                if (HomeComponents.isSelectableCandidate(packageName, activityName, info.activityInfo.enabled)) {
                    // Candidates use the package/activity form that set-home-activity and the
                    // resolver output share.
                    candidates.add(packageName + "/" + activityName);
                }
            }
            return HomeComponents.chooseLauncher(candidates, context.getPackageName());
        } catch (RuntimeException e) {
            // Any package manager failure is reported as no launcher found.
            return null;
        }
    }

    private static List<String> listDisabledPackages() {
        String out = runSu("pm list packages -d");
        if (out == null) return Collections.emptyList();
        List<String> packages = new ArrayList<>();
        for (String line : out.split("\n")) {
            String trimmed = line.trim();
            // Lines without the "package:" prefix, such as warnings merged from stderr, are
            // skipped.
            if (trimmed.startsWith("package:")) {
                String packageName = trimmed.substring("package:".length()).trim();
                if (!packageName.isEmpty()) packages.add(packageName);
            }
        }
        return packages;
    }

    /**
     * Starts a thread that reads a process's output to its end and keeps about 8 KiB of it in
     * {@code out}, so the caller's timeout is not held up by a process that keeps its output open.
     */
    static Thread drainOutput(InputStream output, StringBuilder out) {
        Thread drain = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    output, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Keeps reading past about 8 KiB so the process can finish, but stores no more
                    // output: a hostile `su` binary must not fill our memory.
                    if (out.length() < 8192) out.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // The stream closes under the reader when a timed-out process is destroyed.
            }
        });
        drain.start();
        return drain;
    }

    /** Runs a shell command as root; returns its output on exit code 0, otherwise null. */
    private static String runSu(String command) {
        Process process = null;
        try {
            // stderr is merged so a command cannot block on a full, unread error pipe.
            process = new ProcessBuilder("su", "0", "sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            StringBuilder out = new StringBuilder();
            // Output is drained on its own thread, so the timeout below also covers a process
            // that keeps its output open.
            Thread drain = drainOutput(process.getInputStream(), out);
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            drain.join();
            return process.exitValue() == 0 ? out.toString() : null;
        } catch (IOException | InterruptedException | SecurityException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        } finally {
            // Runs on every path, so no child process outlives the call.
            if (process != null) process.destroy();
        }
    }

}
