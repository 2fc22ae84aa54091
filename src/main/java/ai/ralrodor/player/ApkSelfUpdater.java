/*
 * Decides whether to install the app build advertised in a config body, and if so downloads,
 * verifies and installs it on a background thread. observeDesiredState first confirms any earlier
 * attempt through recordPriorOutcome, then hands one update at a time to a single-thread executor.
 * runUpdate feeds device, player and stored attempt state into the pure policy methods
 * (selectTier, deferForVisitor, decide). On UPDATE it counts the attempt, downloads, checks hash,
 * package identity and signer in verifyDownloaded, and passes the archive to a package-installer
 * session or a root shell. All attempt and outcome bookkeeping lives in one private
 * SharedPreferences file that recordPriorOutcome clears once the attempted versionCode is running.
 */
package ai.ralrodor.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Keeps the installed app current with the build advertised in the config.
 *
 * <h3>The trust model</h3>
 * An update is accepted only after ALL of these agree:
 * <ol>
 *     <li>the advertised SHA-256 of the downloaded bytes matches;</li>
 *     <li>Android's PackageManager reads the staged archive and it names
 *     exactly this package, at exactly the advertised versionCode;</li>
 *     <li>the archive has exactly one signing certificate, and it equals
 *     both the advertised signer and the signer of the installed app.</li>
 * </ol>
 *
 * <h3>Install ladder, strongest first</h3>
 * <ul>
 *     <li>{@link Tier#DEVICE_OWNER_SILENT} – a {@code PackageInstaller}
 *     session committed while this app is device owner.</li>
 *     <li>{@link Tier#ROOT_PM_INSTALL} – escalates to {@code su 0} and runs
 *     {@code pm install -r} directly.</li>
 *     <li>{@link Tier#USER_CONFIRMED} – the same session, but Android asks
 *     the user to confirm the install.</li>
 * </ul>
 *
 * <h3>Runaway-update safety</h3>
 * Every attempt is recorded (versionCode + sha256 + count + time); unless a
 * build is forced, after {@link #MAX_ATTEMPTS_PER_BUILD} attempts that exact
 * build is given up, retries back off exponentially, and an installed
 * versionCode at or beyond the attempted one counts as success.
 */
public final class ApkSelfUpdater {
    /**
     * recordPriorOutcome clears this whole file on a confirmed install, so it holds only updater
     * state.
     */
    private static final String PREFERENCES = "ralrodor_self_update_v1";
    /**
     * These four attempt keys are always written together by countAttempt and read back by
     * runUpdate as the inputs to decide; a missing record reads as versionCode 0, an empty hash
     * and count 0.
     */
    private static final String ATTEMPT_VERSION_CODE = "attempt_version_code";
    private static final String ATTEMPT_SHA256 = "attempt_sha256";
    private static final String ATTEMPT_COUNT = "attempt_count";
    private static final String ATTEMPT_AT = "attempt_at_epoch_ms";
    /**
     * Written by record and read by lastOutcome; they describe the last step taken, not whether
     * the build is running now.
     */
    private static final String LAST_TIER = "last_tier";
    private static final String LAST_RESULT = "last_result";

    /**
     * Counted per target (versionCode plus apk hash): once three attempts of one target are
     * recorded, decide returns GIVEN_UP until a different target is advertised or the build is
     * forced.
     */
    static final int MAX_ATTEMPTS_PER_BUILD = 3;
    /** Base backoff between retries of one failed build; doubles per attempt. */
    static final long BASE_BACKOFF_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * backoffMs doubles from 15 minutes (15, 30, 60, ... min) and would reach this 12-hour cap at
     * the seventh attempt. With the three-attempt limit, decide only ever waits 15 or 30 minutes.
     */
    static final long MAX_BACKOFF_MS = TimeUnit.HOURS.toMillis(12);
    /** A visitor inside this window counts as "using the box right now". */
    static final long VISITOR_QUIET_WINDOW_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Applied twice: decide rejects an advertised apkBytes above it, and download stops a stream
     * that grows past it, for example when apkBytes is absent.
     */
    static final long MAX_APK_BYTES = 128L * 1024L * 1024L;
    /**
     * The PendingIntent given to the installer session broadcasts this action to this package
     * only, and registerStatusReceiver listens for it.
     */
    private static final String INSTALL_STATUS_ACTION =
            "ai.ralrodor.player.SELF_UPDATE_STATUS";
    /**
     * Applied to each connection, so every redirect hop gets its own connect and read limits.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * download allows this many redirects, so at most four requests are made for one APK.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * Runs runUpdate off the caller's thread; together with IN_FLIGHT at most one update task is
     * queued or running.
     */
    private static final ExecutorService UPDATE_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet in observeDesiredState and cleared in the task's finally block; a poll
     * that finds it set is dropped, not queued.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Written on whatever thread reports interaction and read on the executor thread, hence
     * volatile; 0 means no interaction was recorded, which deferForVisitor treats as no visitor.
     */
    private static volatile long lastVisitorInteractionMs;

    /**
     * NONE means no install path exists, and decide then stops with NO_INSTALL_TIER.
     */
    enum Tier { DEVICE_OWNER_SILENT, ROOT_PM_INSTALL, USER_CONFIRMED, NONE }

    /**
     * Only UPDATE leads to a download; every other value is logged and the poll ends without
     * counting an attempt.
     */
    enum Decision {
        UPDATE,
        NO_ADVERTISEMENT,
        NOT_FORWARD,
        UNSUPPORTED_SDK,
        TOO_LARGE,
        NO_INSTALL_TIER,
        GIVEN_UP,
        BACKING_OFF,
        DEFERRED_FOR_VISITOR,
    }

    /**
     * Anything but OK deletes the staged file and records "rejected:" plus the value.
     */
    enum Verification {
        OK,
        HASH_MISMATCH,
        ARCHIVE_UNREADABLE,
        UNSIGNED,
        MULTIPLE_SIGNERS,
        SIGNER_NOT_ADVERTISED,
        SIGNER_NOT_INSTALLED_LINEAGE,
        WRONG_PACKAGE,
        ARCHIVE_VERSION_MISMATCH,
    }

    /** The advertised {@code update} object, parsed and shape-checked. */
    static final class AdvertisedBuild {
        final String packageName;
        final int versionCode;
        final String versionName;
        final int minSdk;
        /**
         * Both hashes are stored as 64 lowercase hex characters by hex64.
         */
        final String signerSha256;
        final String apkSha256;
        final String apkUrl;
        /**
         * 0 means the advertisement gave no size; download then falls back to MAX_APK_BYTES.
         */
        final long apkBytes;
        /**
         * Bypasses the attempt limit, backoff and visitor deferral in decide, but not the version,
         * SDK, size or tier gates.
         */
        final boolean force;

        AdvertisedBuild(String packageName, int versionCode, String versionName,
                int minSdk, String signerSha256, String apkSha256, String apkUrl,
                long apkBytes, boolean force) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minSdk = minSdk;
            this.signerSha256 = signerSha256;
            this.apkSha256 = apkSha256;
            this.apkUrl = apkUrl;
            this.apkBytes = apkBytes;
            this.force = force;
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ApkSelfUpdater() {
    }

    /** Entry point for a config body that may advertise an update. Never throws. */
    public static void observeDesiredState(Context context, String configBody) {
        try {
            // The application context is captured so the background task does not keep a
            // shorter-lived caller context alive.
            Context appContext = context.getApplicationContext();
            AdvertisedBuild build = parseAdvertisement(configBody);
            // An earlier attempt is confirmed even when nothing is advertised now.
            recordPriorOutcome(appContext, build);
            if (build == null) {
                return;
            }
            // If an update is already queued or running, this poll does nothing; the next poll
            // re-reads the advertisement.
            if (!IN_FLIGHT.compareAndSet(false, true)) {
                return;
            }
            UPDATE_EXECUTOR.execute(() -> {
                try {
                    runUpdate(appContext, build);
                } catch (Throwable error) {
                    // A failed update never takes the player down.
                    RalroDorLog.warn("self_update",
                            "unexpected=" + error.getClass().getName());
                } finally {
                    // Released in finally, so a task that throws still lets later polls start a
                    // new one.
                    IN_FLIGHT.set(false);
                }
            });
        } catch (Throwable error) {
            // An exception on the caller thread, such as the executor refusing the task, is
            // swallowed and the flag released so a later poll can try again.
            IN_FLIGHT.set(false);
        }
    }

    /** Records visitor activity for the visitor deferral check. */
    public static void noteVisitorInteraction() {
        // Wall-clock time; deferForVisitor still defers if the clock later reads earlier than this
        // value.
        lastVisitorInteractionMs = System.currentTimeMillis();
    }

    /**
     * Returns "none" when no result is stored, "result via TIER" such as "handed-off via
     * ROOT_PM_INSTALL", or the bare result after recordPriorOutcome has cleared the tier, such as
     * "installed:42".
     */
    public static String lastOutcome(Context context) {
        SharedPreferences prefs = preferences(context);
        String tier = prefs.getString(LAST_TIER, "");
        String result = prefs.getString(LAST_RESULT, "");
        if (result.isEmpty()) {
            return "none";
        }
        return tier.isEmpty() ? result : result + " via " + tier;
    }

    /** Case-insensitive constant-time-ish hex comparison of two sha256s. */
    static boolean hashesMatch(String left, String right) {
        // Only two 64-character strings can match, so null, a missing stored hash or any other
        // length always compares unequal.
        if (left == null || right == null
                || left.length() != 64 || right.length() != 64) {
            return false;
        }
        int difference = 0;
        // Differences are ORed over all 64 characters without an early exit, and both sides are
        // lowercased, so "AB..." and "ab..." are equal.
        for (int index = 0; index < 64; index++) {
            difference |= Character.toLowerCase(left.charAt(index))
                    ^ Character.toLowerCase(right.charAt(index));
        }
        return difference == 0;
    }

    /**
     * The hard signer gate. {@code archiveSigners} is the sha256 of each of
     * the archive's current signing certificates. There must be exactly one,
     * and it must equal both the advertised signer and the installed app's
     * signer.
     */
    static Verification verifySigner(String advertisedSigner,
            String installedSigner, List<String> archiveSigners) {
        // signerDigests returns an empty list when the archive carries no signing info, so that
        // case is reported as UNSIGNED.
        if (archiveSigners == null || archiveSigners.isEmpty()) {
            return Verification.UNSIGNED;
        }
        if (archiveSigners.size() > 1) {
            // Only a single-signer archive is accepted.
            return Verification.MULTIPLE_SIGNERS;
        }
        // The advertised signer is checked before the installed one, so the result names which of
        // the two comparisons failed.
        String signer = archiveSigners.get(0);
        if (!hashesMatch(advertisedSigner, signer)) {
            return Verification.SIGNER_NOT_ADVERTISED;
        }
        if (!hashesMatch(installedSigner, signer)) {
            return Verification.SIGNER_NOT_INSTALLED_LINEAGE;
        }
        return Verification.OK;
    }

    /**
     * Package identity of the staged archive versus THIS app and the
     * advertisement, checked before anything is handed to the installer.
     */
    static Verification archiveAgrees(String ourPackage, String archivePackage,
            int archiveVersionCode, AdvertisedBuild build) {
        // The archive must name this app and the advertised package; an archive for another
        // package, or with no package name, is WRONG_PACKAGE.
        if (archivePackage == null
                || !archivePackage.equals(ourPackage)
                || !archivePackage.equals(build.packageName)) {
            return Verification.WRONG_PACKAGE;
        }
        // The match is exact, so an archive newer than the advertised versionCode is rejected as
        // well as an older one.
        if (archiveVersionCode != build.versionCode) {
            return Verification.ARCHIVE_VERSION_MISMATCH;
        }
        return Verification.OK;
    }

    /** Strongest available tier for this device. Pure policy. */
    static Tier selectTier(boolean deviceOwner, boolean rootHelper,
            boolean unknownSourcesAllowed) {
        // The first true flag wins. runUpdate only probes root when not device owner, and install
        // permission only when neither holds.
        if (deviceOwner) {
            return Tier.DEVICE_OWNER_SILENT;
        }
        if (rootHelper) {
            return Tier.ROOT_PM_INSTALL;
        }
        if (unknownSourcesAllowed) {
            return Tier.USER_CONFIRMED;
        }
        return Tier.NONE;
    }

    /**
     * Examples: 1 attempt gives 15 minutes, 2 give 30, 3 give 60; 0 or fewer gives no wait.
     */
    static long backoffMs(int attemptCount) {
        if (attemptCount <= 0) {
            return 0L;
        }
        long backoff = BASE_BACKOFF_MS;
        // Doubling stops once the cap is reached, so a large count cannot overflow the long.
        for (int i = 1; i < attemptCount && backoff < MAX_BACKOFF_MS; i++) {
            backoff *= 2;
        }
        return Math.min(backoff, MAX_BACKOFF_MS);
    }

    static boolean backoffElapsed(int attemptCount, long lastAttemptAtMs, long nowMs) {
        // No attempt, no timestamp, or a clock that now reads earlier than the last attempt all
        // count as elapsed, so a clock change cannot block retries indefinitely.
        if (attemptCount <= 0 || lastAttemptAtMs <= 0 || nowMs < lastAttemptAtMs) {
            return true;
        }
        return nowMs - lastAttemptAtMs >= backoffMs(attemptCount);
    }

    static boolean isSameTarget(int attemptVersionCode, String attemptSha256,
            AdvertisedBuild build) {
        // A rebuild with the same versionCode but a different apk hash is a new target and starts
        // its own attempt count.
        return attemptVersionCode == build.versionCode
                && hashesMatch(attemptSha256, build.apkSha256);
    }

    /**
     * True when attempting an update now could interrupt somebody using the
     * box. Forced builds ignore this.
     */
    static boolean deferForVisitor(boolean maintenanceMode, boolean playbackFallback,
            boolean screenInteractive, boolean playerSettled, long lastInteractionMs,
            long nowMs) {
        // Maintenance mode or playback fallback always defers, whatever the screen or interaction
        // state.
        if (maintenanceMode || playbackFallback) {
            return true;
        }
        if (!playerSettled) {
            // A player that has neither become ready nor failed is not idle.
            return true;
        }
        // runUpdate passes true here only when the screen is on and the player activity is
        // visible; otherwise nobody is taken to be watching, and a recent interaction does not
        // matter.
        if (!screenInteractive) {
            return false;
        }
        // With interaction at time T, a poll at T+9 minutes defers and one at T+11 minutes
        // proceeds; no recorded interaction (0) never defers.
        return lastInteractionMs > 0
                && (nowMs < lastInteractionMs
                || nowMs - lastInteractionMs < VISITOR_QUIET_WINDOW_MS);
    }

    /** Everything about one poll, minus actually downloading or installing. */
    static Decision decide(AdvertisedBuild build, int installedVersionCode,
            int sdkInt, Tier tier, int attemptVersionCode, String attemptSha256,
            int attemptCount, long attemptAtMs, boolean deferForVisitor, long nowMs) {
        if (build == null) {
            return Decision.NO_ADVERTISEMENT;
        }
        // installedVersionCode reports an unknown installed state as Integer.MAX_VALUE, so that
        // case always ends here as NOT_FORWARD.
        if (!isForwardUpdate(installedVersionCode, build.versionCode)) {
            return Decision.NOT_FORWARD;
        }
        if (sdkInt < build.minSdk) {
            return Decision.UNSUPPORTED_SDK;
        }
        // An absent size (0) passes this gate; the byte cap in download still applies.
        if (build.apkBytes > MAX_APK_BYTES) {
            return Decision.TOO_LARGE;
        }
        if (tier == Tier.NONE) {
            return Decision.NO_INSTALL_TIER;
        }
        boolean sameTarget = isSameTarget(attemptVersionCode, attemptSha256, build);
        // Attempts recorded for a different target do not count against this one.
        int priorAttempts = sameTarget ? attemptCount : 0;
        if (build.force) {
            // A forced build skips the attempt limit, backoff and visitor deferral.
            return Decision.UPDATE;
        }
        // For example, a stored record of (42, hashA, 3) with build 42/hashA gives GIVEN_UP, while
        // build 43 starts again from zero.
        if (priorAttempts >= MAX_ATTEMPTS_PER_BUILD) {
            return Decision.GIVEN_UP;
        }
        // The stored time applies only to the same target; for a new target 0 is passed, which
        // backoffElapsed treats as elapsed.
        if (!backoffElapsed(priorAttempts, sameTarget ? attemptAtMs : 0L, nowMs)) {
            return Decision.BACKING_OFF;
        }
        // Deferral is checked last, so GIVEN_UP and BACKING_OFF are reported ahead of it.
        if (deferForVisitor) {
            return Decision.DEFERRED_FOR_VISITOR;
        }
        return Decision.UPDATE;
    }

    /**
     * Maps what the device actually runs onto a coarse outcome for a target
     * build that was attempted earlier: anything at or beyond the attempted
     * versionCode counts as installed.
     */
    static String outcomeOf(int attemptedVersionCode, int observedVersionCode) {
        // An attempted code of 0 or less means no record; otherwise attempted 42 with observed 43
        // gives "installed" and observed 41 gives "not-installed".
        if (attemptedVersionCode <= 0) {
            return "none";
        }
        return observedVersionCode >= attemptedVersionCode
                ? "installed" : "not-installed";
    }

    /** Paths interpolated into the root shell must be plain and absolute. */
    static boolean isShellSafePath(String path) {
        // The path is placed unquoted into an sh -c command, so only absolute paths of at most 512
        // letters, digits, '/', '.', '_' and '-' pass; spaces, quotes, '$' and ';' are refused.
        if (path == null || path.isEmpty() || path.length() > 512
                || !path.startsWith("/")) {
            return false;
        }
        for (int index = 0; index < path.length(); index++) {
            char character = path.charAt(index);
            if (!(character >= 'a' && character <= 'z')
                    && !(character >= 'A' && character <= 'Z')
                    && !(character >= '0' && character <= '9')
                    && character != '/' && character != '.'
                    && character != '_' && character != '-') {
                return false;
            }
        }
        // Single dots are allowed for file extensions, but any ".." sequence is refused.
        return !path.contains("..");
    }

    // --- Advertisement parsing -------------------------------------------------

    static AdvertisedBuild parseAdvertisement(String configBody) {
        try {
            // A body over 8 MiB is not parsed at all and counts as no advertisement.
            if (configBody == null || configBody.length() > (8 * 1024 * 1024)) {
                return null;
            }
            // A missing or non-object "update" field means no advertisement, not an error.
            Object update = new JSONObject(configBody).opt("update");
            if (!(update instanceof JSONObject)) {
                return null;
            }
            JSONObject json = (JSONObject) update;
            // Each required string is trimmed and length-limited by text; any missing field
            // rejects the whole advertisement.
            String packageName = text(json, "packageName", 200);
            String versionName = text(json, "versionName", 40);
            String signerSha256 = hex64(json, "signerSha256");
            String apkSha256 = hex64(json, "apkSha256");
            if (packageName == null || versionName == null
                    || signerSha256 == null || apkSha256 == null) {
                return null;
            }
            // integer returns -1 when a field is missing, fractional or out of range: versionCode
            // must be 1 to 1,000,000 and minSdk 21 to 99.
            int versionCode = integer(json, "versionCode", 1, 1_000_000);
            int minSdk = integer(json, "minSdk", 21, 99);
            // apkBytes is optional; absent means the size is unknown.
            long apkBytes = json.has("apkBytes")
                    ? longValue(json, "apkBytes", 0, MAX_APK_BYTES) : 0L;
            // A present but invalid apkBytes yields -1 and rejects the advertisement, while an
            // absent one stays 0.
            if (versionCode < 0 || minSdk < 0 || apkBytes < 0) {
                return null;
            }
            String apkUrl;
            try {
                // Any RuntimeException from the URL helper, including for a missing apkUrl,
                // rejects the whole advertisement.
                apkUrl = RalroDorUrls.requireContentUrl(json.optString("apkUrl", ""));
            } catch (RuntimeException error) {
                return null;
            }
            // force defaults to false when the field is absent.
            return new AdvertisedBuild(packageName, versionCode, versionName,
                    minSdk, signerSha256, apkSha256, apkUrl, apkBytes,
                    json.optBoolean("force", false));
        } catch (Exception error) {
            // Malformed JSON counts as no advertisement, so observeDesiredState still runs
            // recordPriorOutcome with a null build.
            return null;
        }
    }

    private static String text(JSONObject object, String field, int maxLength) {
        Object value = object.opt(field);
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        // The value is trimmed first, so a whitespace-only string counts as missing.
        return text.isEmpty() || text.length() > maxLength ? null : text;
    }

    private static String hex64(JSONObject object, String field) {
        String value = text(object, field, 64);
        // Exactly 64 characters after trimming; the value is lowercased so stored and compared
        // hashes share one form.
        if (value == null || value.length() != 64) {
            return null;
        }
        String lower = value.toLowerCase(Locale.US);
        for (int index = 0; index < lower.length(); index++) {
            char character = lower.charAt(index);
            if (!((character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f'))) {
                return null;
            }
        }
        return lower;
    }

    private static int integer(JSONObject object, String field, int minimum, int maximum) {
        long value = longValue(object, field, minimum, maximum);
        // All callers pass a non-negative minimum, so -1 cannot be a valid value and serves as the
        // rejection mark.
        return value < 0 ? -1 : (int) value;
    }

    private static long longValue(JSONObject object, String field, long minimum, long maximum) {
        Object value = object.opt(field);
        if (!(value instanceof Number)) {
            return -1;
        }
        // Whole-valued numbers are accepted even when sent as doubles: 12.0 becomes 12, while
        // 12.5, NaN and infinity are rejected.
        double raw = ((Number) value).doubleValue();
        if (!Double.isFinite(raw) || Math.rint(raw) != raw) {
            return -1;
        }
        // The value is read with longValue rather than through the double, so large whole numbers
        // keep their exact value.
        long numeric = ((Number) value).longValue();
        return numeric < minimum || numeric > maximum ? -1 : numeric;
    }

    // --- Execution ---------------------------------------------------------------

    private static void runUpdate(Context context, AdvertisedBuild build) {
        // Read fresh for each run, since a previous run may have replaced the app.
        int installedVersionCode = installedVersionCode(context, context.getPackageName());
        boolean deviceOwner = DevicePolicyController.isDeviceOwner(context);
        // The root probe is skipped when device-owner installs are already available.
        boolean rootHelper = !deviceOwner && RootPackageLockdown.canElevate(context);
        Tier tier = selectTier(deviceOwner, rootHelper,
                !deviceOwner && !rootHelper && canRequestInstalls(context));
        DeviceStateStore.Snapshot deviceState = DeviceStateStore.snapshot(context);
        PlayerRuntimeStatus.Snapshot playback = PlayerRuntimeStatus.snapshot();
        // The screen only counts as in use when the player activity is also visible, and the
        // player counts as settled once it is either ready or has failed.
        boolean deferForVisitor = deferForVisitor(
                deviceState.maintenanceModeActive, deviceState.playbackFallback,
                screenInteractive(context) && playback.activityVisible,
                playback.ready || playback.failed,
                lastVisitorInteractionMs, System.currentTimeMillis());
        SharedPreferences prefs = preferences(context);
        // Missing stored values read as versionCode 0, an empty hash, count 0 and time 0, which
        // decide treats as no prior attempt.
        Decision decision = decide(build, installedVersionCode, Build.VERSION.SDK_INT,
                tier, prefs.getInt(ATTEMPT_VERSION_CODE, 0),
                prefs.getString(ATTEMPT_SHA256, ""), prefs.getInt(ATTEMPT_COUNT, 0),
                prefs.getLong(ATTEMPT_AT, 0), deferForVisitor, System.currentTimeMillis());
        // No attempt is counted for a poll that does not update, so deferrals and backoff waits
        // cost nothing against the limit.
        if (decision != Decision.UPDATE) {
            RalroDorLog.info("self_update", "decision=" + decision
                    + " installed=" + installedVersionCode
                    + " advertised=" + build.versionCode + " tier=" + tier);
            return;
        }
        // A fixed name, so each download overwrites the previous staged archive.
        File staged = new File(updateDirectory(context), "pending-update.apk");
        boolean attemptCounted = false;
        try {
            // Count the attempt before the download can fail, so a failing
            // target still reaches the attempt limit.
            countAttempt(prefs, build);
            attemptCounted = true;
            long bytes = download(new URL(build.apkUrl), staged, deviceState, build);
            // Verification runs on the complete file already on disk, so a truncated or altered
            // download is caught before any install path sees it.
            Verification verification = verifyDownloaded(context, staged, build);
            if (verification != Verification.OK) {
                staged.delete();
                RalroDorLog.warn("self_update", "rejected=" + verification
                        + " advertised=" + build.versionCode + " bytes=" + bytes
                        + " host=" + new URL(build.apkUrl).getHost());
                record(prefs, tier, "rejected:" + verification);
                return;
            }
            RalroDorLog.info("self_update", "verified advertised=" + build.versionCode
                    + " bytes=" + bytes + " tier=" + tier);
            // handedOff means the session was committed or pm reported success; the install is
            // confirmed only on a later poll, when recordPriorOutcome sees the new versionCode.
            boolean handedOff = install(context, staged, tier, build);
            record(prefs, tier, handedOff ? "handed-off" : "install-refused");
            // After a successful hand-off the staged file is kept; recordPriorOutcome deletes it
            // once the build is confirmed.
            if (!handedOff) {
                staged.delete();
            }
        } catch (Exception error) {
            staged.delete();
            RalroDorLog.warn("self_update", "failed="
                    + error.getClass().getSimpleName()
                    + " advertised=" + build.versionCode);
            // attemptCounted is false only if countAttempt itself threw, so the attempt is counted
            // here before the failure is recorded.
            if (!attemptCounted) {
                countAttempt(prefs, build);
            }
            record(prefs, tier, "failed:" + error.getClass().getSimpleName());
        }
    }

    private static Verification verifyDownloaded(Context context, File staged,
            AdvertisedBuild build) {
        String archiveHash;
        try {
            // The hash is computed first, so bytes that do not match the advertisement are
            // rejected before PackageManager parses them.
            archiveHash = sha256(staged);
        } catch (IOException error) {
            return Verification.ARCHIVE_UNREADABLE;
        }
        if (!hashesMatch(build.apkSha256, archiveHash)) {
            return Verification.HASH_MISMATCH;
        }
        PackageManager pm = context.getPackageManager();
        // The signing-certificates flag fills signingInfo; the call returns null when the file
        // cannot be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(staged.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null) {
            return Verification.ARCHIVE_UNREADABLE;
        }
        Verification identity = archiveAgrees(context.getPackageName(),
                archive.packageName, (int) archive.getLongVersionCode(), build);
        if (identity != Verification.OK) {
            return identity;
        }
        List<String> archiveSigners = signerDigests(archive.signingInfo);
        // A failed lookup, or an installed app with other than one signer, gives null and is
        // reported as ARCHIVE_UNREADABLE.
        String installedSigner = installedSignerDigest(context);
        if (installedSigner == null) {
            return Verification.ARCHIVE_UNREADABLE;
        }
        return verifySigner(build.signerSha256, installedSigner, archiveSigners);
    }

    private static List<String> signerDigests(SigningInfo signingInfo) {
        if (signingInfo == null) {
            return Collections.emptyList();
        }
        // Only the current content signers are digested; a signature whose digest cannot be
        // computed is left out of the list.
        Signature[] signers = signingInfo.getApkContentsSigners();
        if (signers == null) {
            return Collections.emptyList();
        }
        List<String> digests = new ArrayList<>(signers.length);
        for (Signature signature : signers) {
            String sha = sha256(signature.toByteArray());
            if (sha != null) {
                digests.add(sha);
            }
        }
        return digests;
    }

    /** The installed app's single signer digest, or null if there is not exactly one. */
    private static String installedSignerDigest(Context context) {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            List<String> digests = signerDigests(installed.signingInfo);
            // Multiple installed signers cannot back a single-signer gate.
            return digests.size() == 1 ? digests.get(0) : null;
        } catch (Exception error) {
            return null;
        }
    }

    private static boolean install(Context context, File staged, Tier tier,
            AdvertisedBuild build) {
        // Both session tiers use the same commit; whether Android asks the user is handled when
        // the receiver gets the pending-user-action status.
        switch (tier) {
            case DEVICE_OWNER_SILENT:
            case USER_CONFIRMED:
                return commitSession(context, staged, tier, build);
            case ROOT_PM_INSTALL:
                return rootInstall(staged);
            case NONE:
            default:
                return false;
        }
    }

    private static boolean commitSession(Context context, File staged, Tier tier,
            AdvertisedBuild build) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Stays -1 until a session exists, so the failure path abandons only a session this call
        // created.
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(build.packageName);
            params.setSize(staged.length());
            sessionId = installer.createSession(params);
            // The archive is streamed into the session in 32 KiB chunks and fsynced before commit
            // so the installer reads complete data.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream apkBytes = new FileInputStream(staged);
                        OutputStream sessionBytes = session.openWrite("ralrodor", 0,
                                staged.length())) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = apkBytes.read(buffer)) != -1) {
                        sessionBytes.write(buffer, 0, read);
                    }
                    session.fsync(sessionBytes);
                }
                // The receiver is registered before commit, so a status broadcast sent right after
                // commit is not missed.
                registerStatusReceiver(context, tier);
                // Using the session id as request code gives each session its own PendingIntent,
                // and setPackage keeps the broadcast inside this app.
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(INSTALL_STATUS_ACTION).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit returns once the session is handed over; the outcome arrives later as a
                // broadcast.
                session.commit(result.getIntentSender());
            }
            RalroDorLog.info("self_update", "session committed tier=" + tier
                    + " session=" + sessionId + " advertised=" + build.versionCode);
            return true;
        } catch (Exception error) {
            // Errors while abandoning are ignored so the original failure is still logged and
            // reported as false.
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
            RalroDorLog.warn("self_update", "session failed tier=" + tier
                    + " error=" + error.getClass().getSimpleName());
            return false;
        }
    }

    private static void registerStatusReceiver(Context context, Tier tier) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent result) {
                // A broadcast without a status is treated as a failure and handled as final.
                int status = result.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The confirmation activity is started with FLAG_ACTIVITY_NEW_TASK because a
                // receiver context is not an activity.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Show the system confirmation; the receiver stays
                    // registered for the final status.
                    if (tier == Tier.DEVICE_OWNER_SILENT) {
                        RalroDorLog.warn("self_update",
                                "device owner tier was asked for user confirmation");
                    }
                    Intent confirm = result.getParcelableExtra(
                            Intent.EXTRA_INTENT, Intent.class);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            receiverContext.startActivity(confirm);
                        } catch (RuntimeException error) {
                            RalroDorLog.warn("self_update",
                                    "confirmation could not be shown");
                        }
                    }
                    return;
                }
                // Every other status is final: it is logged and the receiver unregisters itself.
                RalroDorLog.info("self_update", "installer status=" + status
                        + " tier=" + tier
                        + " message=" + result.getStringExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE));
                try {
                    receiverContext.unregisterReceiver(this);
                } catch (RuntimeException ignored) {
                }
            }
        }, new IntentFilter(INSTALL_STATUS_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    private static boolean rootInstall(File staged) {
        String path = staged.getAbsolutePath();
        if (!isShellSafePath(path)) {
            RalroDorLog.warn("self_update", "refusing unsafe staging path");
            return false;
        }
        // The staging file is copied to a world-readable temporary for the
        // install, which is always removed afterwards. The only variable part
        // of the command is the staging path checked above.
        String command = "cat " + path
                + " > /data/local/tmp/ralrodor-update.apk"
                + " && chmod 644 /data/local/tmp/ralrodor-update.apk"
                + " && pm install -r /data/local/tmp/ralrodor-update.apk"
                + "; status=$?;"
                + " rm -f /data/local/tmp/ralrodor-update.apk; exit $status";
        // runSu gives null on timeout, an error, or a non-zero shell exit; the shell exits with
        // the status of the copy, chmod and pm chain.
        String output = runSu(command);
        // Success is read from the output text of `pm install`.
        boolean installed = output != null && output.toLowerCase(Locale.US)
                .contains("success");
        RalroDorLog.info("self_update", "root install handedOff=" + installed);
        return installed;
    }

    private static String runSu(String command) {
        Process process = null;
        try {
            // The shell runs as user 0 through su, and stderr is merged into stdout so pm's
            // failure text reaches the output too.
            process = new ProcessBuilder("su", "0", "sh", "-c", command)
                    .redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            // The output is read on its own thread, so the 120 s limit also covers a shell that
            // never closes its output.
            Thread drain = RootPackageLockdown.drainOutput(process.getInputStream(), output);
            // After 120 seconds the process is killed and the attempt counts as not installed.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // Joining the drain thread ensures all output has been collected before it is read.
            drain.join();
            return process.exitValue() == 0 ? output.toString() : null;
        } catch (IOException | InterruptedException | SecurityException error) {
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
            }
            return null;
        } finally {
            if (process != null) {
                // Runs on every path, so a shell is not left running after a timeout or an
                // exception.
                process.destroy();
            }
        }
    }

    // --- Download ------------------------------------------------------------------

    private static long download(URL first, File destination,
            DeviceStateStore.Snapshot deviceState, AdvertisedBuild build)
            throws IOException {
        // The advertised size, when given, is the limit, never above 128 MiB; an advertised
        // 50,000,000 bytes stops the stream once 50,000,001 have arrived.
        long maxBytes = build.apkBytes > 0 ? build.apkBytes : MAX_APK_BYTES;
        maxBytes = Math.min(maxBytes, MAX_APK_BYTES);
        URL current = first;
        URL config;
        try {
            // The config URL is the origin that the token check compares each hop against; an
            // unparseable one falls back to the first APK URL.
            config = new URL(deviceState.configUrl);
        } catch (Exception error) {
            config = first;
        }
        // Hops 0 to 3 allow four requests; a redirect received on the last hop throws.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The token is only sent to the config's own origin.
            String token = deviceState.token == null || deviceState.token.isEmpty()
                    || !RalroDorUrls.sameOrigin(config, current)
                    ? null : deviceState.token;
            HttpURLConnection connection = open(current, token);
            try {
                int status = connection.getResponseCode();
                // The Location header is resolved against the current URL, and the token decision
                // is made again on the next hop, so a redirect to another origin is fetched
                // without it.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || hop == MAX_REDIRECTS) {
                        throw new IOException("update redirect was invalid");
                    }
                    current = RalroDorUrls.resolve(current, location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("update request returned HTTP " + status);
                }
                // An unknown length (-1) passes here; the running byte count below still enforces
                // the limit.
                long declared = connection.getContentLengthLong();
                if (declared > maxBytes) {
                    throw new IOException("update exceeds size limit");
                }
                RalroDorLog.info("self_update", "download host=" + current.getHost()
                        + " declared=" + declared);
                long written = 0;
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        written += read;
                        // The check runs before writing, so the file never holds more than
                        // maxBytes; runUpdate deletes it when this throws.
                        if (written > maxBytes) {
                            throw new IOException("update exceeds size limit");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // The byte count is only used in log lines.
                return written;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("too many update redirects");
    }

    private static HttpURLConnection open(URL target, String authorization)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        // Redirects are handled by the loop in download, which counts hops and decides per hop
        // whether to send the token.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "RalroDor-Android/1");
        connection.setUseCaches(false);
        // The Authorization header is only set for a non-empty token.
        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + authorization);
        }
        return connection;
    }

    // --- Bookkeeping ------------------------------------------------------------------

    /** Clears the attempt record once the attempted build is installed. */
    private static void recordPriorOutcome(Context context, AdvertisedBuild build) {
        SharedPreferences prefs = preferences(context);
        // 0 or less means no attempt is on record, so there is nothing to confirm.
        int attemptedCode = prefs.getInt(ATTEMPT_VERSION_CODE, 0);
        if (attemptedCode <= 0) {
            return;
        }
        // If the installed versionCode cannot be read, it is reported as Integer.MAX_VALUE and the
        // attempt counts as installed.
        int installed = installedVersionCode(context, context.getPackageName());
        String outcome = outcomeOf(attemptedCode, installed);
        if ("installed".equals(outcome)) {
            RalroDorLog.info("self_update", "confirmed installed versionCode="
                    + installed + " tier=" + prefs.getString(LAST_TIER, ""));
            // SharedPreferences applies clear before the puts in the same editor, so only the new
            // LAST_RESULT such as "installed:43" survives, and the attempt count and tier are
            // reset.
            preferences(context).edit().clear()
                    .putString(LAST_RESULT, "installed:" + installed).apply();
            // The staged bytes of a confirmed build are dead weight.
            new File(updateDirectory(context), "pending-update.apk").delete();
        }
    }

    private static void countAttempt(SharedPreferences prefs, AdvertisedBuild build) {
        // With a stored (42, hashA, 2) and build 42/hashA the count becomes 3; any other
        // versionCode or hash restarts at 1, and the timestamp is always renewed so backoff runs
        // from the latest attempt.
        int count = isSameTarget(prefs.getInt(ATTEMPT_VERSION_CODE, 0),
                prefs.getString(ATTEMPT_SHA256, ""), build)
                ? prefs.getInt(ATTEMPT_COUNT, 0) + 1 : 1;
        prefs.edit().putInt(ATTEMPT_VERSION_CODE, build.versionCode)
                .putString(ATTEMPT_SHA256, build.apkSha256)
                .putInt(ATTEMPT_COUNT, count)
                .putLong(ATTEMPT_AT, System.currentTimeMillis()).apply();
    }

    private static void record(SharedPreferences prefs, Tier tier, String result) {
        // Overwrites only the tier and result; the attempt record is left as countAttempt wrote
        // it.
        prefs.edit().putString(LAST_TIER, tier.name())
                .putString(LAST_RESULT, result).apply();
    }

    private static SharedPreferences preferences(Context context) {
        // Always the application context, so callers may pass any context and get the same private
        // file.
        return context.getApplicationContext().getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int installedVersionCode(Context context, String packageName) {
        try {
            return (int) context.getPackageManager()
                    .getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (Exception error) {
            // Unknown installed state is treated as the maximum, so no
            // verified candidate can ever look like an upgrade.
            return Integer.MAX_VALUE;
        }
    }

    private static boolean canRequestInstalls(Context context) {
        try {
            // An exception counts as not allowed, so USER_CONFIRMED is not chosen.
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception error) {
            return false;
        }
    }

    private static boolean screenInteractive(Context context) {
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            // A missing service or an exception counts as interactive, so the visitor-interaction
            // window still decides deferral.
            return power == null || power.isInteractive();
        } catch (Exception error) {
            return true;
        }
    }

    private static File updateDirectory(Context context) {
        // Lives in the app's private files directory and is created on demand.
        File directory = new File(context.getFilesDir(), "self-update");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Streamed in 32 KiB chunks; a missing SHA-256 provider is raised as IOException, which
     * verifyDownloaded reports as ARCHIVE_UNREADABLE.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            // Returns null when SHA-256 is unavailable; signerDigests skips null digests.
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Two lowercase digits per byte, so a byte of -1 gives "ff" and a 32-byte SHA-256
            // gives the 64 characters hashesMatch expects.
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }

    static boolean isForwardUpdate(int installedVersionCode, int candidateVersionCode) {
        // Strictly greater: installed 42 with advertised 42 is not forward, so reinstalling the
        // same versionCode never happens.
        return candidateVersionCode > installedVersionCode;
    }
}
