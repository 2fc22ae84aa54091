/*
 * Keeps a kiosk player's enrollment, desired and applied configuration, content assignment,
 * revocation ledger and diagnostic bookkeeping in one private SharedPreferences file, and rebuilds
 * it on each read into an immutable Snapshot. A fetched configuration is written by commitDesired,
 * which sets both pendingApply and pendingAck. markApplied succeeds only after that call, for the
 * same revision and fingerprint, and ackSucceeded then clears pendingAck and prunes stale content
 * files. While an apply is still pending, activatePreviousFallback can switch playbackContent back
 * to the last-known-good content that commitDesired saved. Revocation signals pass through
 * recordConfigAttempt into a ledger, and snapshot hands that ledger, the stored policy and the
 * maintenance-mode flag to EffectiveKioskPolicy to get the enforced policy.
 */
package ai.ralrodor.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** Commits the fetched desired configuration before recording acknowledgement. */
public final class DeviceStateStore {
    /**
     * Name of the single preferences file that every method reads and writes; renaming it leaves
     * earlier stored state unread and every value back at its default.
     */
    private static final String PREFERENCES = "ralrodor_device_state_v1";
    private static final String DEVICE_ID = "device_id";
    private static final String TOKEN = "token";
    private static final String CONFIG_URL = "config_url";
    private static final String DEVICE_NAME = "device_name";
    private static final String POLL_SECONDS = "poll_seconds";
    private static final String DESIRED_REVISION = "desired_revision";
    private static final String DESIRED_FINGERPRINT = "desired_fingerprint";
    private static final String APPLIED_REVISION = "applied_revision";
    private static final String PENDING_APPLY = "pending_apply";
    private static final String PENDING_ACK = "pending_ack";
    private static final String ORIENTATION = "orientation";
    private static final String ALWAYS_ON = "always_on";
    private static final String VOLUME = "volume";
    private static final String KIOSK_LOCKED = "kiosk_locked";
    private static final String TOUCH_ENABLED = "touch_enabled";
    private static final String TOUCH_NAV_ENABLED = "touch_nav_enabled";
    private static final String SYSTEM_NAV_ENABLED = "system_nav_enabled";
    private static final String SWIPE_NAV_ENABLED = "swipe_nav_enabled";
    /**
     * Package-visible so other code can use the same fallback that snapshot applies when no swipe
     * setting has been stored.
     */
    static final boolean SWIPE_NAV_ENABLED_DEFAULT = false;
    private static final String MAINTENANCE_PIN_HASH = "maintenance_pin_hash";
    private static final String DEBUGGING_ALLOWED = "debugging_allowed";
    private static final String REMOTE_CONTROL_ENABLED = "remote_control_enabled";
    /**
     * These four keys hold the EnrollmentRevocation.Ledger fields; revocationLedger reads them and
     * recordConfigAttempt rewrites them together in one commit.
     */
    private static final String REVOCATION_FIRST_MS = "revocation_first_ms";
    private static final String REVOCATION_LAST_COUNTED_MS = "revocation_last_counted_ms";
    private static final String REVOCATION_COUNT = "revocation_count";
    private static final String REVOCATION_CONFIRMED = "revocation_confirmed";
    private static final String REVOKED_AT_MS = "revoked_at_ms";
    private static final String REVOKED_REASON = "revoked_reason";
    /**
     * Holds a JSON string staged when revocation is first confirmed; it stays until
     * selfUnlockReported removes it, even if the revocation is later lifted.
     */
    private static final String SELF_UNLOCK_REPORT = "self_unlock_report";
    private static final String CONTENT_TYPE = "content_type";
    private static final String CONTENT_PATH = "content_path";
    private static final String CONTENT_URL = "content_url";
    private static final String CONTENT_FINGERPRINT = "content_fingerprint";
    /**
     * Last-known-good content slot, copied from the live content keys by commitDesired whenever
     * the content fingerprint changes, and read by playbackContent during fallback.
     */
    private static final String PREVIOUS_CONTENT_TYPE = "previous_content_type";
    private static final String PREVIOUS_CONTENT_PATH = "previous_content_path";
    private static final String PREVIOUS_CONTENT_URL = "previous_content_url";
    private static final String PREVIOUS_CONTENT_FINGERPRINT = "previous_content_fingerprint";
    private static final String PLAYBACK_FALLBACK = "playback_fallback";
    private static final String LAST_SYNC = "last_sync";
    private static final String LAST_ERROR = "last_error";
    private static final String LAST_APPLY_ERROR = "last_apply_error";
    /**
     * Ids and attempt times of the last serviced diagnostics request and remote command, written
     * with commit so the record is on disk when the mark methods return true.
     */
    private static final String DIAGNOSTICS_REQUEST_ID = "diagnostics_request_id";
    private static final String DIAGNOSTICS_ATTEMPT_MS = "diagnostics_attempt_ms";
    private static final String REMOTE_COMMAND_ID = "remote_command_id";
    private static final String REMOTE_COMMAND_ATTEMPT_MS = "remote_command_attempt_ms";

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private DeviceStateStore() {
    }

    /**
     * Goes through the application context so a passed Activity or Service is not what gets used,
     * and every caller reaches the same private preferences file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Decrypts the stored token, which may migrate a plaintext one and so write to storage, and
     * reads the live maintenance-mode flag before building the snapshot.
     */
    public static Snapshot snapshot(Context context) {
        SharedPreferences preferences = preferences(context);
        return snapshot(preferences, readToken(context, preferences),
                MaintenancePinController.isMaintenanceModeActive());
    }

    /**
     * Split from the Context overload so callers holding preferences directly supply the token and
     * maintenance flag themselves; commitDesired passes an empty token and false because it only
     * needs the stored content fields.
     */
    static Snapshot snapshot(
            SharedPreferences preferences,
            String token,
            boolean maintenanceModeActive) {
        String deviceId = preferences.getString(DEVICE_ID, "");
        String configUrl = preferences.getString(CONFIG_URL, "");
        // Enrollment counts as configured only when device id, token and config URL are all
        // non-empty; a token that failed to decrypt reads as empty, so the device then reports
        // unconfigured.
        boolean configured = !deviceId.isEmpty() && !token.isEmpty()
                && !configUrl.isEmpty();
        // Persistence keeps the observed kiosk claim for diagnostics; the
        // enforced policy is the single correction rule (see
        // EffectiveKioskPolicy).
        EffectiveKioskPolicy.Outcome outcome = EffectiveKioskPolicy.decide(
                new Policy(
                        preferences.getString(ORIENTATION, "auto"),
                        preferences.getBoolean(ALWAYS_ON, true),
                        preferences.getInt(VOLUME, 70),
                        preferences.getBoolean(KIOSK_LOCKED, false),
                        preferences.getBoolean(TOUCH_ENABLED, true),
                        preferences.getBoolean(TOUCH_NAV_ENABLED, false),
                        preferences.getBoolean(SYSTEM_NAV_ENABLED, false),
                        preferences.getBoolean(SWIPE_NAV_ENABLED, SWIPE_NAV_ENABLED_DEFAULT),
                        preferences.getString(MAINTENANCE_PIN_HASH, null),
                        preferences.getBoolean(DEBUGGING_ALLOWED, true),
                        preferences.getBoolean(REMOTE_CONTROL_ENABLED, false)),
                maintenanceModeActive,
                revocationLedger(preferences));
        // The policy handed out is the corrected one from EffectiveKioskPolicy, not the raw stored
        // values; the outcome also supplies the revocation and PIN flags placed at the end of the
        // snapshot.
        Policy policy = outcome.policy;
        // Defaults when a key is absent: name "RalroDor screen", poll 20 seconds, revisions -1
        // meaning nothing desired or applied yet, content type "unassigned", and 0 for every
        // timestamp.
        return new Snapshot(
                configured,
                deviceId,
                preferences.getString(DEVICE_NAME, "RalroDor screen"),
                token,
                configUrl,
                preferences.getInt(POLL_SECONDS, 20),
                preferences.getLong(DESIRED_REVISION, -1L),
                preferences.getString(DESIRED_FINGERPRINT, ""),
                preferences.getLong(APPLIED_REVISION, -1L),
                preferences.getBoolean(PENDING_APPLY, false),
                preferences.getBoolean(PENDING_ACK, false),
                policy,
                maintenanceModeActive,
                new Content(
                        preferences.getString(CONTENT_TYPE, "unassigned"),
                        preferences.getString(CONTENT_PATH, ""),
                        preferences.getString(CONTENT_URL, "")),
                preferences.getString(CONTENT_FINGERPRINT, ""),
                new Content(
                        preferences.getString(PREVIOUS_CONTENT_TYPE, "unassigned"),
                        preferences.getString(PREVIOUS_CONTENT_PATH, ""),
                        preferences.getString(PREVIOUS_CONTENT_URL, "")),
                preferences.getString(PREVIOUS_CONTENT_FINGERPRINT, ""),
                preferences.getBoolean(PLAYBACK_FALLBACK, false),
                preferences.getLong(LAST_SYNC, 0L),
                preferences.getString(LAST_ERROR, ""),
                preferences.getString(LAST_APPLY_ERROR, ""),
                preferences.getString(DIAGNOSTICS_REQUEST_ID, ""),
                preferences.getLong(DIAGNOSTICS_ATTEMPT_MS, 0L),
                preferences.getString(REMOTE_COMMAND_ID, ""),
                preferences.getLong(REMOTE_COMMAND_ATTEMPT_MS, 0L),
                outcome.enrollmentRevoked,
                preferences.getLong(REVOKED_AT_MS, 0L),
                preferences.getString(REVOKED_REASON, ""),
                outcome.maintenancePinIsDefault,
                outcome.storedKioskLocked,
                outcome.maintenancePinConfigured);
    }

    /** Releases lockdown: kiosk unlocked and touch enabled. */
    static Policy withRevocationRelease(Policy desired) {
        // Copies every desired field except kiosk lock, forced to false, and touch, forced to
        // true; the PIN hash is carried over unchanged.
        return new Policy(desired.orientation, desired.alwaysOn, desired.volume,
                false, true, desired.touchNavEnabled, desired.systemNavEnabled,
                desired.swipeNavEnabled, desired.maintenancePinHash, desired.debuggingAllowed,
                desired.remoteControlEnabled);
    }

    /**
     * Reads the ledger as currently stored without applying any new signal.
     */
    static EnrollmentRevocation.Ledger revocationLedger(Context context) {
        return revocationLedger(preferences(context));
    }

    /**
     * Absent keys give a zero ledger: no first or last time, count 0, not confirmed.
     */
    private static EnrollmentRevocation.Ledger revocationLedger(SharedPreferences preferences) {
        return new EnrollmentRevocation.Ledger(
                preferences.getLong(REVOCATION_FIRST_MS, 0L),
                preferences.getLong(REVOCATION_LAST_COUNTED_MS, 0L),
                preferences.getInt(REVOCATION_COUNT, 0),
                preferences.getBoolean(REVOCATION_CONFIRMED, false));
    }

    /**
     * Persists the ledger transition and, on confirmation edges, the terminal
     * facts (timestamp, reason token, and the local self-unlock audit report).
     * Returns true when this attempt crossed the confirmation threshold.
     */
    static boolean recordConfigAttempt(
            Context context, EnrollmentRevocation.Signal signal, long epochMs) {
        // Logging happens only when the confirmed state changes; for a ledger first seen at 1000
        // ms and last counted at 61000 ms the warning carries spanMs=60000.
        LedgerUpdate update = recordConfigAttempt(preferences(context), signal, epochMs);
        if (update.newlyConfirmed) {
            RalroDorLog.warn("enrollment_revoked",
                    "rejections=" + update.ledger.count
                            + " spanMs="
                            + (update.ledger.lastCountedMs - update.ledger.firstObservedMs)
                            + " action=kiosk-released");
        } else if (update.restored) {
            // Reached when this signal lifted a confirmed revocation; the log line states that
            // package lockdown is not reapplied by this path.
            RalroDorLog.info("enrollment_restored",
                    "action=kiosk-relocked packageLockdown=not-reapplied");
        }
        return update.newlyConfirmed;
    }

    /** Commits the ledger transition synchronously. */
    static LedgerUpdate recordConfigAttempt(
            SharedPreferences preferences,
            EnrollmentRevocation.Signal signal,
            long epochMs) {
        // EnrollmentRevocation.observe decides the next ledger from the stored one, the signal and
        // the given time.
        EnrollmentRevocation.Ledger before = revocationLedger(preferences);
        EnrollmentRevocation.Ledger after = EnrollmentRevocation.observe(before, signal, epochMs);
        // An unchanged ledger skips the write, so repeated identical observations cost no disk
        // commit and report no edge.
        if (after.sameAs(before)) {
            return new LedgerUpdate(after, false, false);
        }
        // All four ledger fields go into one editor so a single commit stores count and times from
        // the same observation.
        SharedPreferences.Editor editor = preferences.edit()
                .putLong(REVOCATION_FIRST_MS, after.firstObservedMs)
                .putLong(REVOCATION_LAST_COUNTED_MS, after.lastCountedMs)
                .putInt(REVOCATION_COUNT, after.count)
                .putBoolean(REVOCATION_CONFIRMED, after.confirmed);
        // Edges compare confirmed before and after: false to true is a new confirmation, true to
        // false is a restoration, and an unchanged confirmed state only updates the counters; the
        // two flags can never both be true.
        boolean newlyConfirmed = after.confirmed && !before.confirmed;
        boolean restored = !after.confirmed && before.confirmed;
        if (newlyConfirmed) {
            // Revocation time, reason and audit report join the ledger in the same editor, so one
            // commit stores them together with the confirmation.
            String reason = EnrollmentRevocation.reason(after);
            editor
                    .putLong(REVOKED_AT_MS, epochMs)
                    .putString(REVOKED_REASON, reason)
                    .putString(
                            SELF_UNLOCK_REPORT,
                            selfUnlockReport(after, reason, epochMs));
        } else if (restored) {
            // Revocation lifted: clear the revocation facts.
            editor
                    .remove(REVOKED_AT_MS)
                    .remove(REVOKED_REASON);
        }
        // commit is synchronous, so the ledger is on disk before the caller acts on the returned
        // edge, such as releasing the kiosk.
        editor.commit();
        return new LedgerUpdate(after, newlyConfirmed, restored);
    }

    /**
     * Local durable audit of the self-unlock (timestamp, reason, the
     * non-sensitive correlation facts).
     */
    private static String selfUnlockReport(EnrollmentRevocation.Ledger ledger, String reason, long epochMs) {
        // Built from the ledger after the transition, so the counts include the attempt that
        // crossed the threshold.
        try {
            return new JSONObject()
                    .put("event", "self-unlock")
                    .put("cause", "enrollment-revoked")
                    .put("reason", reason)
                    .put("atEpochMs", epochMs)
                    .put("corroboratedRejections", ledger.count)
                    .put("firstRejectionEpochMs", ledger.firstObservedMs)
                    .put("lastRejectionEpochMs", ledger.lastCountedMs)
                    .toString();
        } catch (JSONException exception) {
            // Putting strings and numbers into a fresh JSONObject is not expected to fail, so a
            // JSONException is rethrown unchecked instead of returning a partial report.
            throw new IllegalStateException(exception);
        }
    }

    /** Staged self-unlock audit; null if none or unreadable. */
    static JSONObject pendingSelfUnlockReport(Context context) {
        return pendingSelfUnlockReport(preferences(context));
    }

    static JSONObject pendingSelfUnlockReport(SharedPreferences preferences) {
        // Empty means no report is staged; a stored string that no longer parses is also treated
        // as absent instead of throwing.
        String stored = preferences.getString(SELF_UNLOCK_REPORT, "");
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException exception) {
            return null;
        }
    }

    /** Stamps how maintenance authority was recovered onto the staged audit report. */
    static void updateSelfUnlockRecovery(Context context, String recovery) {
        SharedPreferences preferences = preferences(context);
        JSONObject report = pendingSelfUnlockReport(preferences);
        // Without a staged report there is nothing to stamp, and no new report is created.
        if (report == null) return; // nothing staged
        try {
            // A null recovery is stored as an empty string so the key is present after this call.
            report.put("recovery", recovery == null ? "" : recovery);
        } catch (JSONException exception) {
            return;
        }
        // apply writes asynchronously; the new value is visible to the next read in this process
        // at once but may not yet be on disk if the process dies.
        preferences.edit().putString(SELF_UNLOCK_REPORT, report.toString()).apply();
    }

    /** Drops the staged self-unlock report once it was delivered. */
    static void selfUnlockReported(Context context) {
        // Removes only the report; the revocation time and reason stay for status output.
        preferences(context).edit().remove(SELF_UNLOCK_REPORT).apply();
    }

    /** Maintenance mode: kiosk unlocked and touch enabled. */
    static Policy withMaintenanceOverride(Policy desired) {
        // Same field mapping as withRevocationRelease: kiosk unlocked, touch enabled, everything
        // else copied from the desired policy.
        return new Policy(desired.orientation, desired.alwaysOn, desired.volume,
                false, true, desired.touchNavEnabled, desired.systemNavEnabled,
                desired.swipeNavEnabled, desired.maintenancePinHash, desired.debuggingAllowed,
                desired.remoteControlEnabled);
    }

    /** Durably records the last serviced diagnostics request. */
    static boolean markDiagnosticsServiced(
            Context context,
            String requestId,
            long attemptEpochMs) {
        // Returns the commit result so the caller can tell whether the record reached disk; a null
        // id is stored as empty.
        return preferences(context).edit()
                .putString(DIAGNOSTICS_REQUEST_ID, requestId == null ? "" : requestId)
                .putLong(DIAGNOSTICS_ATTEMPT_MS, attemptEpochMs)
                .commit();
    }

    /** Durably records the last serviced remote command. */
    static boolean markRemoteCommandServiced(
            Context context,
            String commandId,
            long attemptEpochMs) {
        // Same pattern as markDiagnosticsServiced, for remote command ids.
        return preferences(context).edit()
                .putString(REMOTE_COMMAND_ID, commandId == null ? "" : commandId)
                .putLong(REMOTE_COMMAND_ATTEMPT_MS, attemptEpochMs)
                .commit();
    }

    /**
     * Stores an enrollment with an encrypted token and returns whether the commit succeeded; if
     * encryption fails nothing is written and false is returned.
     */
    public static boolean enroll(
            Context context,
            String deviceId,
            String token,
            String configUrl,
            String deviceName,
            int pollSeconds) {
        // The previous snapshot decides whether this matches an existing configured enrollment by
        // device id and config URL.
        Snapshot previous = snapshot(context);
        // A matching enrollment keeps the desired, applied and content state, so only the token,
        // name, poll interval, sync status and revocation keys change.
        boolean sameEnrollment = previous.configured
                && previous.deviceId.equals(deviceId)
                && previous.configUrl.equals(configUrl);
        String storedToken;
        try {
            storedToken = DeviceTokenCipher.encryptForEnrollment(context, token);
        } catch (Exception exception) {
            RalroDorLog.warn(
                    "token_store",
                    "encrypt=false class=" + exception.getClass().getSimpleName());
            // Returning before any editor is built leaves the old enrollment untouched.
            return false;
        }
        // Name falls back to "RalroDor screen" when null or blank, and poll seconds are clamped
        // into 10..3600, so 5 becomes 10 and 7200 becomes 3600; LAST_SYNC 0 and an empty
        // LAST_ERROR mark that no sync has happened under this enrollment.
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString(DEVICE_ID, deviceId)
                .putString(TOKEN, storedToken)
                .putString(CONFIG_URL, configUrl)
                .putString(DEVICE_NAME, deviceName == null || deviceName.trim().isEmpty()
                        ? "RalroDor screen" : deviceName.trim())
                .putInt(POLL_SECONDS, Math.max(10, Math.min(3600, pollSeconds)))
                .putString(LAST_ERROR, "")
                .putLong(LAST_SYNC, 0L);
        // A different enrollment resets revisions to -1, clears both pending flags and both
        // content slots, forgets serviced diagnostics and commands and removes the remote-control
        // setting, so nothing of the old device's state carries over.
        if (!sameEnrollment) {
            editor
                    .putLong(DESIRED_REVISION, -1L)
                    .putString(DESIRED_FINGERPRINT, "")
                    .putLong(APPLIED_REVISION, -1L)
                    .putBoolean(PENDING_APPLY, false)
                    .putBoolean(PENDING_ACK, false)
                    .putString(CONTENT_TYPE, "unassigned")
                    .putString(CONTENT_FINGERPRINT, "")
                    .putString(PREVIOUS_CONTENT_TYPE, "unassigned")
                    .remove(PREVIOUS_CONTENT_PATH)
                    .remove(PREVIOUS_CONTENT_URL)
                    .putString(PREVIOUS_CONTENT_FINGERPRINT, "")
                    .putBoolean(PLAYBACK_FALLBACK, false)
                    .remove(CONTENT_PATH)
                    .remove(CONTENT_URL)
                    .remove(DIAGNOSTICS_REQUEST_ID)
                    .remove(DIAGNOSTICS_ATTEMPT_MS)
                    .remove(REMOTE_COMMAND_ID)
                    .remove(REMOTE_COMMAND_ATTEMPT_MS)
                    .remove(REMOTE_CONTROL_ENABLED);
        }
        // Re-enrollment resets the revocation ledger and revocation facts.
        editor
                .remove(REVOCATION_FIRST_MS)
                .remove(REVOCATION_LAST_COUNTED_MS)
                .remove(REVOCATION_COUNT)
                .remove(REVOCATION_CONFIRMED)
                .remove(REVOKED_AT_MS)
                .remove(REVOKED_REASON);
        // Revocation keys are removed on every enrollment, same or not, so a re-enrolled device
        // starts with an unconfirmed ledger.
        return editor.commit();
    }

    /**
     * A missing or empty token returns empty, which makes snapshot report unconfigured.
     */
    private static String readToken(Context context, SharedPreferences preferences) {
        String stored = preferences.getString(TOKEN, "");
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            // Tokens already in the cipher format are decrypted and returned directly.
            if (DeviceTokenCipher.isEncrypted(stored)) {
                return DeviceTokenCipher.decrypt(context, stored);
            }
            // Durably migrate old plaintext enrollments before returning them.
            String encrypted = DeviceTokenCipher.encrypt(context, stored);
            // The plaintext value is returned only if its encrypted replacement was committed; a
            // failed commit yields empty, so the device reads as unconfigured.
            return preferences.edit().putString(TOKEN, encrypted).commit()
                    ? stored : "";
        } catch (Exception exception) {
            // Any cipher failure is logged by exception class only, with no token text, and reads
            // as no token.
            RalroDorLog.warn(
                    "token_store",
                    "decrypt=false class=" + exception.getClass().getSimpleName());
            return "";
        }
    }

    static boolean commitDesired(
            Context context,
            RemoteDesiredState desired,
            Content content) {
        // Stamps the sync with the current wall clock; the other overload takes the time as a
        // parameter.
        return commitDesired(
                preferences(context),
                desired,
                content,
                System.currentTimeMillis());
    }

    static boolean commitDesired(
            SharedPreferences preferences,
            RemoteDesiredState desired,
            Content content,
            long syncedAtEpochMs) {
        // Only the stored content and its fingerprint are used from this snapshot, so the token is
        // passed empty and maintenance mode false.
        Snapshot previous = snapshot(preferences, "", false);
        // Both pendingApply and pendingAck are set for the fetched revision, which is neither
        // applied nor acknowledged yet; playback fallback and both error fields are reset for it.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(DEVICE_NAME, desired.name)
                .putLong(DESIRED_REVISION, desired.revision)
                .putString(DESIRED_FINGERPRINT, desired.fingerprint)
                .putBoolean(PENDING_APPLY, true)
                .putBoolean(PENDING_ACK, true)
                .putString(ORIENTATION, desired.policy.orientation)
                .putBoolean(ALWAYS_ON, desired.policy.alwaysOn)
                .putInt(VOLUME, desired.policy.volume)
                .putBoolean(KIOSK_LOCKED, desired.policy.kioskLocked)
                .putBoolean(TOUCH_ENABLED, desired.policy.touchEnabled)
                .putBoolean(TOUCH_NAV_ENABLED, desired.policy.touchNavEnabled)
                .putBoolean(SYSTEM_NAV_ENABLED, desired.policy.systemNavEnabled)
                .putBoolean(SWIPE_NAV_ENABLED, desired.policy.swipeNavEnabled)
                .putBoolean(DEBUGGING_ALLOWED, desired.policy.debuggingAllowed)
                .putBoolean(REMOTE_CONTROL_ENABLED, desired.policy.remoteControlEnabled)
                .putString(CONTENT_TYPE, content.type)
                .putString(CONTENT_PATH, content.path)
                .putString(CONTENT_URL, content.url)
                .putString(CONTENT_FINGERPRINT, desired.contentFingerprint)
                .putBoolean(PLAYBACK_FALLBACK, false)
                .putLong(LAST_SYNC, syncedAtEpochMs)
                .putString(LAST_ERROR, "")
                .putString(LAST_APPLY_ERROR, "");
        // A null PIN hash removes the stored key, so snapshot then reads it as null instead of
        // keeping an old hash.
        if (desired.policy.maintenancePinHash == null) {
            editor.remove(MAINTENANCE_PIN_HASH);
        } else {
            editor.putString(MAINTENANCE_PIN_HASH, desired.policy.maintenancePinHash);
        }
        // The outgoing content becomes last-known-good only when the fingerprint changes;
        // recommitting the same content keeps the earlier rollback slot, so live content never
        // overwrites its own fallback.
        if (!desired.contentFingerprint.equals(previous.contentFingerprint)) {
            editor
                    .putString(PREVIOUS_CONTENT_TYPE, previous.content.type)
                    .putString(PREVIOUS_CONTENT_PATH, previous.content.path)
                    .putString(PREVIOUS_CONTENT_URL, previous.content.url)
                    .putString(PREVIOUS_CONTENT_FINGERPRINT, previous.contentFingerprint);
        }
        // One synchronous commit writes revision, policy and content together; the result tells
        // the caller whether they reached disk.
        return editor.commit();
    }

    /**
     * Succeeds only while an apply is pending for exactly this revision and fingerprint; a late
     * call for revision 4 after revision 5 was committed returns false and changes nothing.
     */
    static boolean markApplied(Context context, long revision, String fingerprint) {
        Snapshot snapshot = snapshot(context);
        if (!snapshot.pendingApply
                || snapshot.desiredRevision != revision
                || !snapshot.desiredFingerprint.equals(fingerprint)) {
            return false;
        }
        // pendingAck is set true so the applied state is still to be acknowledged, and fallback is
        // cleared because the desired content is now in use.
        return preferences(context).edit()
                .putLong(APPLIED_REVISION, revision)
                .putBoolean(PENDING_APPLY, false)
                .putBoolean(PENDING_ACK, true)
                .putBoolean(PLAYBACK_FALLBACK, false)
                .putString(LAST_APPLY_ERROR, "")
                .commit();
    }

    /**
     * Uses the previous content only while fallback is on and that content is still ready, for
     * example its file still exists; otherwise the desired content.
     */
    public static Content playbackContent(Context context) {
        Snapshot snapshot = snapshot(context);
        return snapshot.playbackFallback && snapshot.previousContent.isReady()
                ? snapshot.previousContent : snapshot.content;
    }

    static boolean activatePreviousFallback(Context context, String reason) {
        Snapshot snapshot = snapshot(context);
        // Fallback is refused unless an apply is pending, the previous content is ready, and a
        // non-empty previous fingerprint differs from the current one, so it cannot fall back to
        // the same content or to a slot never filled.
        if (!snapshot.pendingApply
                || !snapshot.previousContent.isReady()
                || snapshot.previousContentFingerprint.isEmpty()
                || snapshot.previousContentFingerprint.equals(snapshot.contentFingerprint)) {
            return false;
        }
        // The error text keeps the reason, defaulting to "renderer error" for null, flattened to
        // one line of at most 300 characters by concise.
        boolean saved = preferences(context).edit()
                .putBoolean(PLAYBACK_FALLBACK, true)
                .putString(LAST_APPLY_ERROR, concise(
                        "desired content failed; displaying last-known-good: "
                                + (reason == null ? "renderer error" : reason)))
                .commit();
        // Logs only the desired revision number, and only when the flag reached disk.
        if (saved) {
            RalroDorLog.warn("renderer_fallback",
                    "revision=" + snapshot.desiredRevision);
        }
        return saved;
    }

    /**
     * Pruning runs only after an acknowledgement, keeping the live and rollback content files;
     * apply makes the cleared flag visible to that snapshot at once.
     */
    static void ackSucceeded(Context context) {
        preferences(context).edit()
                .putBoolean(PENDING_ACK, false)
                .putLong(LAST_SYNC, System.currentTimeMillis())
                .putString(LAST_ERROR, "")
                .apply();
        pruneManagedContent(context);
    }

    /**
     * Records the time of every sync attempt; a null error clears the message and a non-null one
     * is shortened by concise.
     */
    static void recordSync(Context context, String error) {
        preferences(context).edit()
                .putLong(LAST_SYNC, System.currentTimeMillis())
                .putString(LAST_ERROR, error == null ? "" : concise(error))
                .apply();
    }

    /**
     * Only the apply error changes; sync time and last sync error stay as they are.
     */
    static void recordApplyError(Context context, String error) {
        preferences(context).edit()
                .putString(LAST_APPLY_ERROR, error == null ? "" : concise(error))
                .apply();
    }

    public static void clearEnrollment(Context context) {
        // clear removes every key in this file, including policy, content, revocation ledger and
        // any staged report, so later snapshots return defaults and configured is false.
        preferences(context).edit().clear().commit();
    }

    public static JSONObject sanitizedStatus(Context context) {
        // Built from a fresh snapshot and leaves out the token, fingerprints, PIN hash, policy and
        // serviced request ids.
        Snapshot snapshot = snapshot(context);
        JSONObject value = new JSONObject();
        try {
            value.put("configured", snapshot.configured);
            value.put("deviceId", snapshot.deviceId);
            value.put("deviceName", snapshot.deviceName);
            value.put("configUrl", snapshot.configUrl);
            value.put("desiredRevision", snapshot.desiredRevision);
            value.put("appliedRevision", snapshot.appliedRevision);
            value.put("pendingApply", snapshot.pendingApply);
            value.put("pendingAck", snapshot.pendingAck);
            value.put("contentType", snapshot.content.type);
            value.put("contentReady", snapshot.content.isReady());
            value.put("playbackFallback", snapshot.playbackFallback);
            value.put("maintenanceModeActive", snapshot.maintenanceModeActive);
            value.put("enrollmentRevoked", snapshot.enrollmentRevoked);
            value.put("revokedAtEpochMs", snapshot.revokedAtEpochMs);
            value.put("revokedReason", snapshot.revokedReason);
            // PIN health comes from MaintenancePinFloor using the stored kiosk claim instead of
            // the corrected policy.
            value.put(
                    "maintenancePin",
                    MaintenancePinFloor.healthState(snapshot.storedKioskLocked, snapshot.maintenancePinConfigured));
            value.put("lastSyncEpochMs", snapshot.lastSyncEpochMs);
            value.put("lastError", snapshot.lastError);
            value.put("lastApplyError", snapshot.lastApplyError);
            return value;
        } catch (JSONException exception) {
            // Putting known keys and values into a new JSONObject is not expected to fail, so a
            // JSONException is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }

    private static String concise(String value) {
        // Carriage returns and newlines become spaces before trimming, so "a\r\nb" becomes "a  b";
        // anything longer than 300 characters keeps only its first 300.
        String safe = value.replace('\r', ' ').replace('\n', ' ').trim();
        return safe.length() > 300 ? safe.substring(0, 300) : safe;
    }

    private static void pruneManagedContent(Context context) {
        // The snapshot names the two content paths that must survive.
        Snapshot snapshot = snapshot(context);
        File directory = new File(context.getFilesDir(), "managed-content");
        File[] files = directory.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // there is nothing to prune.
        if (files == null) {
            return;
        }
        // Canonical paths let a stored path match its file even when it was written through a
        // different spelling or link.
        String current = canonicalOrEmpty(snapshot.content.path);
        String previous = canonicalOrEmpty(snapshot.previousContent.path);
        for (File file : files) {
            // Subdirectories are skipped and never removed.
            if (!file.isFile()) {
                continue;
            }
            String candidate = canonicalOrEmpty(file.getAbsolutePath());
            String name = file.getName();
            // Kept are the live file, the rollback file and any file not named with an album-,
            // pptx- or htmlbundle- prefix; a file whose path cannot be canonicalized gives an
            // empty string and is also kept whenever the live or rollback path is empty.
            if (candidate.equals(current)
                    || candidate.equals(previous)
                    || (!name.startsWith("album-")
                    && !name.startsWith("pptx-")
                    && !name.startsWith("htmlbundle-"))) {
                continue;
            }
            // Only the live and rollback content files are retained.
            file.delete();
        }
    }

    /**
     * Empty input and any resolution failure both map to an empty string, which matches only
     * another empty result.
     */
    private static String canonicalOrEmpty(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Immutable set of display and kiosk settings, used for the stored, fetched and corrected
     * forms alike.
     */
    public static final class Policy {
        public final String orientation;
        public final boolean alwaysOn;
        public final int volume;
        public final boolean kioskLocked;
        public final boolean touchEnabled;
        public final boolean touchNavEnabled;
        public final boolean systemNavEnabled;
        public final boolean swipeNavEnabled;
        public final String maintenancePinHash;
        public final boolean debuggingAllowed;
        public final boolean remoteControlEnabled;

        Policy(
                String orientation,
                boolean alwaysOn,
                int volume,
                boolean kioskLocked,
                boolean touchEnabled,
                boolean touchNavEnabled,
                boolean systemNavEnabled,
                boolean swipeNavEnabled,
                String maintenancePinHash,
                boolean debuggingAllowed,
                boolean remoteControlEnabled) {
            this.orientation = orientation;
            this.alwaysOn = alwaysOn;
            // Volume is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
            this.volume = Math.max(0, Math.min(100, volume));
            this.kioskLocked = kioskLocked;
            this.touchEnabled = touchEnabled;
            this.touchNavEnabled = touchNavEnabled;
            this.systemNavEnabled = systemNavEnabled;
            this.swipeNavEnabled = swipeNavEnabled;
            this.maintenancePinHash = maintenancePinHash;
            this.debuggingAllowed = debuggingAllowed;
            this.remoteControlEnabled = remoteControlEnabled;
        }
    }

    public static final class Content {
        public final String type;
        public final String path;
        public final String url;

        Content(String type, String path, String url) {
            // Nulls become "unassigned" or empty strings, so isReady and path comparisons never
            // see null.
            this.type = type == null ? "unassigned" : type;
            this.path = path == null ? "" : path;
            this.url = url == null ? "" : url;
        }

        public boolean isReady() {
            if ("unassigned".equals(type)) {
                // Unassigned counts as ready, so having nothing to show is not treated as a
                // failure.
                return true;
            }
            if ("url".equals(type)) {
                return !url.isEmpty();
            }
            if ("pptx".equals(type) || "album".equals(type)
                    || "htmlbundle".equals(type)) {
                // File-backed types are ready only if the path names an existing regular file; an
                // empty path names none.
                return new File(path).isFile();
            }
            // Any other type string is not ready.
            return false;
        }
    }

    /**
     * Result of recordConfigAttempt: the ledger after the signal and which confirmation edge it
     * crossed; at most one of the two flags is true.
     */
    static final class LedgerUpdate {
        final EnrollmentRevocation.Ledger ledger;
        final boolean newlyConfirmed;
        final boolean restored;

        LedgerUpdate(EnrollmentRevocation.Ledger ledger, boolean newlyConfirmed, boolean restored) {
            this.ledger = ledger;
            this.newlyConfirmed = newlyConfirmed;
            this.restored = restored;
        }
    }

    /**
     * Immutable read of all stored state at one moment; token, fingerprints and serviced ids are
     * package-private and kept off the public surface.
     */
    public static final class Snapshot {
        public final boolean configured;
        public final String deviceId;
        public final String deviceName;
        /**
         * Decrypted token, or empty when none is stored or it could not be read.
         */
        final String token;
        public final String configUrl;
        public final int pollSeconds;
        public final long desiredRevision;
        final String desiredFingerprint;
        public final long appliedRevision;
        public final boolean pendingApply;
        public final boolean pendingAck;
        public final Policy policy;
        public final boolean maintenanceModeActive;
        public final Content content;
        final String contentFingerprint;
        public final Content previousContent;
        final String previousContentFingerprint;
        public final boolean playbackFallback;
        public final long lastSyncEpochMs;
        public final String lastError;
        public final String lastApplyError;
        final String diagnosticsRequestId;
        final long diagnosticsAttemptEpochMs;
        final String remoteCommandId;
        public final long remoteCommandAttemptEpochMs;
        public final boolean enrollmentRevoked;
        public final long revokedAtEpochMs;
        public final String revokedReason;
        public final boolean maintenancePinIsDefault;
        /**
         * Kiosk lock taken from the policy outcome and used for PIN health in sanitizedStatus,
         * while policy.kioskLocked is the value enforced.
         */
        public final boolean storedKioskLocked;
        public final boolean maintenancePinConfigured;

        private Snapshot(
                boolean configured,
                String deviceId,
                String deviceName,
                String token,
                String configUrl,
                int pollSeconds,
                long desiredRevision,
                String desiredFingerprint,
                long appliedRevision,
                boolean pendingApply,
                boolean pendingAck,
                Policy policy,
                boolean maintenanceModeActive,
                Content content,
                String contentFingerprint,
                Content previousContent,
                String previousContentFingerprint,
                boolean playbackFallback,
                long lastSyncEpochMs,
                String lastError,
                String lastApplyError,
                String diagnosticsRequestId,
                long diagnosticsAttemptEpochMs,
                String remoteCommandId,
                long remoteCommandAttemptEpochMs,
                boolean enrollmentRevoked,
                long revokedAtEpochMs,
                String revokedReason,
                boolean maintenancePinIsDefault,
                boolean storedKioskLocked,
                boolean maintenancePinConfigured) {
            this.configured = configured;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.token = token;
            this.configUrl = configUrl;
            this.pollSeconds = pollSeconds;
            this.desiredRevision = desiredRevision;
            this.desiredFingerprint = desiredFingerprint;
            this.appliedRevision = appliedRevision;
            this.pendingApply = pendingApply;
            this.pendingAck = pendingAck;
            this.policy = policy;
            this.maintenanceModeActive = maintenanceModeActive;
            this.content = content;
            this.contentFingerprint = contentFingerprint;
            this.previousContent = previousContent;
            this.previousContentFingerprint = previousContentFingerprint;
            this.playbackFallback = playbackFallback;
            this.lastSyncEpochMs = lastSyncEpochMs;
            this.lastError = lastError;
            this.lastApplyError = lastApplyError;
            this.diagnosticsRequestId = diagnosticsRequestId;
            this.diagnosticsAttemptEpochMs = diagnosticsAttemptEpochMs;
            this.remoteCommandId = remoteCommandId;
            this.remoteCommandAttemptEpochMs = remoteCommandAttemptEpochMs;
            this.enrollmentRevoked = enrollmentRevoked;
            this.revokedAtEpochMs = revokedAtEpochMs;
            // A null reason becomes empty so status output always carries a string.
            this.revokedReason = revokedReason == null ? "" : revokedReason;
            this.maintenancePinIsDefault = maintenancePinIsDefault;
            this.storedKioskLocked = storedKioskLocked;
            this.maintenancePinConfigured = maintenancePinConfigured;
        }
    }
}
