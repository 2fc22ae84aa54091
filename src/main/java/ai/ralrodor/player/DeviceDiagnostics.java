/*
 * Builds a one-shot diagnostic report for the device as a flat Bundle of string, boolean, int and
 * long keys, and asJson turns that same Bundle into a JSONObject. asBundle reads the stored device
 * state, the renderer runtime status, the last policy verification, sync progress and codec
 * support once at the start. It then derives combined readiness flags from those reads and writes
 * grouped sections: control plane, content, policy, ownership, renderer and sync, platform, and
 * storage. Small private helpers turn platform values into readable names, or into fallbacks such
 * as -1, "" or false when a service, setting or lookup is unavailable.
 */
package ai.ralrodor.player;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDiagnostics {
    private DeviceDiagnostics() {}

    /**
     * Works from the application context so the report does not depend on which component asked
     * for it. Each system service may come back null, and every later use of one checks for null
     * first.
     */
    public static Bundle asBundle(Context context) {
        Context app = context.getApplicationContext();
        // Every source is read once, here at the top, so the derived flags below and the raw keys
        // that repeat them come from the same read within one report.
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(app);
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        AudioManager audio = app.getSystemService(AudioManager.class);
        UserManager userManager = app.getSystemService(UserManager.class);
        ComponentName admin = DevicePolicyController.admin(app);
        PlayerRuntimeStatus.Snapshot runtime = PlayerRuntimeStatus.snapshot();
        DevicePolicyController.Verification verification = DevicePolicyController.lastVerification();
        SyncProgress.Snapshot sync = SyncProgress.snapshot();
        CodecCapabilities.Snapshot codecs = CodecCapabilities.snapshot();

        // A missing DevicePolicyManager counts as neither device owner nor profile owner, so
        // owner_capable is then false too.
        boolean deviceOwner = policy != null && policy.isDeviceOwnerApp(app.getPackageName());
        boolean profileOwner = policy != null && policy.isProfileOwnerApp(app.getPackageName());
        boolean ownerCapable = deviceOwner || profileOwner;
        String resolvedHome = DevicePolicyController.resolvedHome(app);
        // This is an exact string comparison against the flattened alias component, so any other
        // resolved launcher, or a null result, reports false.
        boolean homeIsRalroDor = "ai.ralrodor.player/ai.ralrodor.player.HomeLauncherAlias".equals(resolvedHome);
        boolean externalHomeAvailable = DevicePolicyController.hasExternalHome(app);
        // With no ActivityManager the state falls back to LOCK_TASK_MODE_NONE, so
        // lock_task_mode_name then reads "NONE".
        int lockTaskState = activityManager == null ? ActivityManager.LOCK_TASK_MODE_NONE : activityManager.getLockTaskModeState();
        boolean lockTaskPermitted = policy != null
                && policy.isLockTaskPermitted(app.getPackageName());
        boolean renderConformant = runtime.matches(state, state.policy.kioskLocked);
        // A verification counts only if one exists, it matches the current stored state, and it
        // was fully applied. A verification left over from an earlier desired state therefore
        // reports false even when that earlier apply succeeded.
        boolean policyVerified = verification != null
                && verification.matches(state)
                && verification.fullyApplied;
        boolean contentReady = state.content.isReady();
        boolean managementRunning = RalroDorManagementService.isRunning();
        boolean scheduledRecovery = RalroDorSyncJobService.isScheduled(app);
        // Requires device owner specifically, so a profile owner with a running service and a
        // scheduled job still reports not ready.
        boolean managementProfileReady = deviceOwner && managementRunning && scheduledRecovery;

        Bundle result = new Bundle();
        // Control plane desired and acknowledged state.
        result.putBoolean("configured", state.configured);
        // Reported false whenever the device is unconfigured, even if a token string is still
        // stored.
        result.putBoolean("token_present", state.configured && !state.token.isEmpty());
        result.putString("device_id", state.deviceId);
        result.putString("device_name", state.deviceName);
        result.putString("config_url", state.configUrl);
        result.putInt("poll_seconds", state.pollSeconds);
        result.putLong("desired_revision", state.desiredRevision);
        result.putString("desired_fingerprint", state.desiredFingerprint);
        result.putLong("applied_revision", state.appliedRevision);
        result.putBoolean("pending_apply", state.pendingApply);
        result.putBoolean("pending_ack", state.pendingAck);
        // All four conditions must hold. For example, a verified policy, a conforming renderer and
        // ready content still give false if the recovery job is not scheduled.
        result.putBoolean("effective_state_ready",
                policyVerified && renderConformant && contentReady && managementProfileReady);

        // Content state, including the playback fallback and previous content.
        result.putString("content_type", state.content.type);
        result.putString("content_path", state.content.path);
        // Only the host of the content URL is exported, so the path and query never appear in the
        // report.
        result.putString("content_url_host", urlHost(state.content.url));
        result.putString("content_fingerprint", state.contentFingerprint);
        result.putBoolean("content_ready", contentReady);
        result.putBoolean("playback_fallback_active", state.playbackFallback);
        // Read through a separate store call, so the content actually chosen for playback can be
        // reported next to the desired content above.
        DeviceStateStore.Content playback = DeviceStateStore.playbackContent(app);
        result.putString("playback_content_type", playback.type);
        result.putBoolean("playback_content_ready", playback.isReady());
        result.putString("content_validation_scope", validationScope(state.content.type));
        result.putString("previous_content_type", state.previousContent.type);
        result.putString("previous_content_path", state.previousContent.path);
        result.putBoolean("previous_content_ready", state.previousContent.isReady());
        result.putLong("last_sync_epoch_ms", state.lastSyncEpochMs);
        result.putString("last_error", state.lastError);
        result.putString("last_apply_error", state.lastApplyError);

        result.putString("requested_orientation", state.policy.orientation);
        result.putBoolean("requested_always_on", state.policy.alwaysOn);
        result.putInt("requested_volume", state.policy.volume);
        result.putBoolean("requested_kiosk_locked", state.policy.kioskLocked);
        result.putBoolean("requested_touch_enabled", state.policy.touchEnabled);
        result.putBoolean("requested_debugging_allowed", state.policy.debuggingAllowed);
        result.putBoolean("requested_remote_control_enabled", state.policy.remoteControlEnabled);
        result.putString("actual_orientation", orientationName(app.getResources()
                .getConfiguration().orientation));
        // The value is -1 when the audio service is missing, which keeps it distinct from a real
        // volume of 0.
        result.putInt("actual_volume", audio == null ? -1
                : audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        result.putInt("actual_volume_max", audio == null ? -1
                : audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The value is -1 when the global setting has never been written.
        result.putInt("stay_on_while_plugged_in", setting(app, Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        // Reported true only while the activity is visible and the policy disables touch.
        result.putBoolean("touch_gate_active", runtime.activityVisible && !state.policy.touchEnabled);
        result.putBoolean("policy_fully_applied", policyVerified);
        result.putString("policy_verification_error", verification == null
                ? "activity has not completed verification" : verification.error);
        // These per-aspect keys are written only when a verification exists, so a consumer must
        // treat them as possibly absent rather than as false.
        if (verification != null) {
            result.putBoolean("orientation_applied", verification.orientationMatches);
            // Always-on counts as applied only when both the window-level check and the global
            // stay-awake setting match.
            result.putBoolean("always_on_applied", verification.awakeMatches
                    && verification.globalAwakeMatches);
            result.putBoolean("debugging_policy_applied", verification.debuggingMatches);
            result.putBoolean("volume_applied", verification.volumeMatches);
            result.putBoolean("lock_task_applied", verification.lockMatches);
            result.putBoolean("home_policy_applied", verification.homePolicyMatches);
            result.putBoolean("keep_screen_on", verification.keepScreenOn);
            result.putInt("requested_orientation_code", verification.requestedOrientation);
        }

        // Device identity and privileged posture.
        result.putBoolean("admin_active", policy != null && policy.isAdminActive(admin));
        result.putBoolean("device_owner", deviceOwner);
        result.putBoolean("profile_owner", profileOwner);
        result.putBoolean("owner_capable", ownerCapable);
        result.putBoolean("app_can_elevate", RootPackageLockdown.canElevateForStatus(app));
        result.putString("owner_scope", DevicePolicyController.ownerScope(app));
        result.putBoolean("affiliated_user", affiliated(policy));
        result.putBoolean("headless_system_user_mode", UserManager.isHeadlessSystemUserMode());
        // Android builds a uid as user id times 100000 plus the app id, so any uid below 100000
        // belongs to user 0.
        result.putBoolean("current_user_is_system", android.os.Process.myUid() < 100_000);
        result.putBoolean("current_user_unlocked", userManager != null && userManager.isUserUnlocked());
        result.putBoolean("debugging_restricted", userManager != null
                && userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        result.putString("admin_component", "ai.ralrodor.player/ai.ralrodor.player.RalroDorDeviceAdminReceiver");
        result.putString("expected_home_component", "ai.ralrodor.player/ai.ralrodor.player.HomeLauncherAlias");
        result.putString("home_component", resolvedHome);
        result.putBoolean("home_is_ralrodor", homeIsRalroDor);
        result.putBoolean("external_home_available", externalHomeAvailable);
        result.putBoolean("lock_task_permitted", lockTaskPermitted);
        result.putInt("lock_task_mode", lockTaskState);
        result.putString("lock_task_mode_name", lockTaskName(lockTaskState));

        // Renderer, sync and management state.
        result.putBoolean("activity_visible", runtime.activityVisible);
        result.putBoolean("ui_focus_confirmed", runtime.uiFocusConfirmed);
        result.putBoolean("renderer_ready", renderConformant);
        result.putBoolean("renderer_failed", runtime.failed);
        result.putString("renderer_state", runtime.rendererState);
        result.putString("current_content_item", runtime.currentItem);
        result.putLong("renderer_revision", runtime.desiredRevision);
        result.putLong("renderer_updated_epoch_ms", runtime.updatedAt);
        result.putString("sync_stage", sync.stage);
        result.putInt("items_done", sync.itemsDone);
        result.putInt("items_total", sync.itemsTotal);
        result.putLong("bytes_done", sync.bytesDone);
        result.putLong("bytes_total", sync.bytesTotal);
        result.putString("current_item", sync.currentItem);
        result.putLong("sync_updated_epoch_ms", sync.updatedAt);
        result.putBoolean("management_service_running", managementRunning);
        result.putBoolean("management_watchdog_scheduled", scheduledRecovery);
        result.putBoolean("management_ready", managementProfileReady);
        result.putInt("management_watchdog_job_id", RalroDorSyncJobService.JOB_ID);

        // Platform, compatibility, WebView, and current local-storage facts.
        result.putString("os_release", Build.VERSION.RELEASE);
        result.putInt("api_level", Build.VERSION.SDK_INT);
        result.putString("manufacturer", Build.MANUFACTURER);
        result.putString("model", Build.MODEL);
        result.putString("build_fingerprint", Build.FINGERPRINT);
        result.putString("supported_abis", TextUtils.join(",", Build.SUPPORTED_ABIS));
        result.putBoolean("debuggable", debuggable(app));
        addPackageInfo(app, result);
        // No current WebView package yields empty strings rather than a missing key.
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        result.putString("webview_package", webView == null ? "" : webView.packageName);
        result.putString("webview_version", webView == null ? "" : webView.versionName);
        result.putBoolean("codec_video_avc", codecs.avc);
        result.putBoolean("codec_video_hevc", codecs.hevc);
        result.putBoolean("codec_video_vp9", codecs.vp9);
        result.putBoolean("codec_video_av1", codecs.av1);
        result.putBoolean("codec_audio_aac", codecs.aac);
        result.putString("recommended_interop_media", "MP4 H.264 + AAC");
        // Counts only the files directly inside managed-content and does not descend into
        // subdirectories.
        File managedRoot = new File(app.getFilesDir(), "managed-content");
        long[] archives = directoryStats(managedRoot);
        result.putLong("managed_archive_count", archives[0]);
        result.putLong("managed_archive_bytes", archives[1]);
        result.putLong("files_free_bytes", app.getFilesDir().getFreeSpace());
        result.putLong("files_total_bytes", app.getFilesDir().getTotalSpace());
        return result;
    }

    /**
     * Builds the full Bundle first, then copies each key through JSONObject.wrap, so both outputs
     * carry the same keys. A JSONException is rethrown unchecked, so callers do not declare it.
     */
    public static JSONObject asJson(Context context) {
        Bundle bundle = asBundle(context);
        JSONObject result = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                result.put(key, JSONObject.wrap(bundle.get(key)));
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * On any failure the keys are still written, as "" and -1, so the report's key set does not
     * depend on whether the lookup succeeded.
     */
    private static void addPackageInfo(Context context, Bundle output) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            output.putString("version_name", info.versionName);
            output.putLong("version_code", info.getLongVersionCode());
        } catch (Exception ignored) {
            output.putString("version_name", "");
            output.putLong("version_code", -1L);
        }
    }

    private static boolean debuggable(Context context) {
        return (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns -1 when the setting is absent instead of letting SettingNotFoundException escape.
     */
    private static int setting(Context context, String key) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), key);
        } catch (Settings.SettingNotFoundException ignored) {
            return -1;
        }
    }

    /**
     * Any RuntimeException from the affiliation query is reported as not affiliated, so this
     * single check cannot abort the whole report.
     */
    private static boolean affiliated(DevicePolicyManager policy) {
        try {
            return policy != null && policy.isAffiliatedUser();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null or empty input gives "". A string with no authority part, such as a bare relative path,
     * has a null host and also gives "".
     */
    private static String urlHost(String url) {
        if (url == null || url.isEmpty()) return "";
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * Any value other than landscape or portrait, including ORIENTATION_UNDEFINED, maps to
     * "undefined".
     */
    private static String orientationName(int value) {
        if (value == Configuration.ORIENTATION_LANDSCAPE) return "landscape";
        if (value == Configuration.ORIENTATION_PORTRAIT) return "portrait";
        return "undefined";
    }

    /**
     * Unrecognised codes fall through to "NONE", the same name used when there is no
     * ActivityManager.
     */
    private static String lockTaskName(int value) {
        if (value == ActivityManager.LOCK_TASK_MODE_LOCKED) return "LOCKED";
        if (value == ActivityManager.LOCK_TASK_MODE_PINNED) return "PINNED";
        return "NONE";
    }

    /**
     * Describes which checks stand behind content_ready for each content type. The equals calls
     * are written with the literal first, so a null type is safe and falls through to the default
     * scope.
     */
    private static String validationScope(String type) {
        if ("album".equals(type)) {
            return "all-items-structure-integrity-codec-web-connectivity; current-item-rendered";
        }
        if ("pptx".equals(type)) {
            return "structure-media-resolve-and-current-render";
        }
        if ("url".equals(type)) {
            return "current-webview-main-frame";
        }
        return "local-ready-and-current-render";
    }

    /**
     * listFiles returns null when the directory is missing or is not a directory, giving {0, 0}.
     * For example, two files of 10 and 20 bytes plus one subfolder give {2, 30}, because
     * subfolders are neither counted nor sized.
     */
    private static long[] directoryStats(File directory) {
        File[] files = directory.listFiles();
        long count = 0;
        long bytes = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                    bytes += file.length();
                }
            }
        }
        return new long[] { count, bytes };
    }
}
