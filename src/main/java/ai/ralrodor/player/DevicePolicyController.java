package ai.ralrodor.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.UserManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the kiosk policy: lock task, orientation, keep-awake, the debugging restriction, volume
 * and the HOME preference. Window-level parts and the volume apply to any install; the device-wide
 * parts need this app to be device owner. Each apply reads the result back from the platform into
 * a {@link Verification}, which DeviceDiagnostics reports.
 */
final class DevicePolicyController {
    /**
     * Every HOME step uses this component: the persistent preference, setHomeEligible and the
     * homePolicyMatches comparison of its flattened form.
     */
    private static final String HOME_ALIAS = "ai.ralrodor.player.HomeLauncherAlias";
    /** Stay awake on AC, USB and wireless power. */
    private static final int STAY_ON_PLUGGED = BatteryManager.BATTERY_PLUGGED_AC
            | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS;

    /** The outcome of the last apply in this process; null before the first. */
    private static volatile Verification last;

    private DevicePolicyController() {
    }

    /** What one apply requested and what the platform reports afterwards. */
    static final class Verification {
        final String orientation;
        final boolean alwaysOn;
        final int volume;
        final boolean kioskLocked;
        final boolean debuggingAllowed;
        final int requestedOrientation;
        final boolean orientationMatches;
        final boolean keepScreenOn;
        final boolean awakeMatches;
        final boolean globalAwakeMatches;
        final boolean debuggingMatches;
        final boolean volumeMatches;
        final boolean lockMatches;
        final boolean homePolicyMatches;
        final boolean fullyApplied;
        /** Empty when fully applied; otherwise which parts fell short, and why where known. */
        final String error;

        Verification(DeviceStateStore.Policy policy, int requestedOrientation,
                boolean orientationMatches, boolean keepScreenOn, boolean globalAwakeMatches,
                boolean debuggingMatches, boolean volumeMatches, boolean lockMatches,
                boolean homePolicyMatches, boolean deviceOwner, List<String> failures) {
            this.orientation = policy.orientation;
            this.alwaysOn = policy.alwaysOn;
            this.volume = policy.volume;
            this.kioskLocked = policy.kioskLocked;
            this.debuggingAllowed = policy.debuggingAllowed;
            this.requestedOrientation = requestedOrientation;
            this.orientationMatches = orientationMatches;
            this.keepScreenOn = keepScreenOn;
            // This is derived from the read-back window flag, not passed in by the caller.
            this.awakeMatches = keepScreenOn == policy.alwaysOn;
            this.globalAwakeMatches = globalAwakeMatches;
            this.debuggingMatches = debuggingMatches;
            this.volumeMatches = volumeMatches;
            this.lockMatches = lockMatches;
            this.homePolicyMatches = homePolicyMatches;
            List<String> missed = new ArrayList<>(failures);
            if (!orientationMatches) missed.add("orientation");
            if (!awakeMatches) missed.add("keep-screen-on");
            if (!globalAwakeMatches) missed.add("stay-on-while-plugged-in");
            if (!debuggingMatches) missed.add("debugging-restriction");
            if (!volumeMatches) missed.add("volume");
            if (!lockMatches) missed.add("lock-task");
            if (!homePolicyMatches) missed.add("home");
            this.fullyApplied = missed.isEmpty();
            // Caught step failures come first, then the mismatches. For example: "not applied:
            // stay-on: SecurityException, volume (not device owner)".
            this.error = missed.isEmpty() ? "" : "not applied: " + String.join(", ", missed)
                    + (deviceOwner ? "" : " (not device owner)");
        }

        /** True while the snapshot still asks for the policy this apply requested. */
        boolean matches(DeviceStateStore.Snapshot snapshot) {
            // Only the requested fields are compared. PIN, touch and remote-control settings do
            // not affect the match.
            DeviceStateStore.Policy policy = snapshot.policy;
            return orientation.equals(policy.orientation) && alwaysOn == policy.alwaysOn
                    && volume == policy.volume && kioskLocked == policy.kioskLocked
                    && debuggingAllowed == policy.debuggingAllowed;
        }
    }

    /** Applies the snapshot's effective policy to the shell and the device, and verifies it. */
    static Verification apply(Activity activity, DeviceStateStore.Snapshot snapshot) {
        DeviceStateStore.Policy policy = snapshot.policy;
        Context app = activity.getApplicationContext();
        String own = app.getPackageName();
        DevicePolicyManager devicePolicy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = admin(app);
        // Gates the device-wide steps below. Without device ownership they are skipped, and the
        // read-backs then report the mismatch.
        boolean owner = isDeviceOwner(app);
        List<String> failures = new ArrayList<>();

        // "auto" leaves the orientation to the content, which sets it per bundle item.
        int orientation = "portrait".equals(policy.orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : "landscape".equals(policy.orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Back to "auto", a formerly forced orientation is lifted.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || (last != null && last.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) {
            attempt(failures, "orientation", () -> activity.setRequestedOrientation(orientation));
        }
        // "auto" always counts as matching, since the content owns the orientation then.
        boolean orientationMatches = orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || activity.getRequestedOrientation() == orientation;

        if (policy.alwaysOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // This reads the window attributes back rather than trusting the add or clear above.
        boolean keepScreenOn = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;

        if (owner) {
            attempt(failures, "stay-on", () -> devicePolicy.setGlobalSetting(admin,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    Integer.toString(policy.alwaysOn ? STAY_ON_PLUGGED : 0)));
            attempt(failures, "debugging", () -> {
                if (policy.debuggingAllowed) {
                    devicePolicy.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
                } else {
                    devicePolicy.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
                }
            });
            // Runs before the isLockTaskPermitted check below, so a newly locked policy can start
            // lock task in the same apply. An empty array withdraws the permission.
            attempt(failures, "lock-task-packages", () -> devicePolicy.setLockTaskPackages(admin,
                    policy.kioskLocked ? new String[] {own} : new String[0]));
            // HOME is pinned to the alias while locked and handed back to the user's choice
            // otherwise.
            attempt(failures, "home-preference", () -> {
                if (policy.kioskLocked) {
                    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addCategory(Intent.CATEGORY_DEFAULT);
                    devicePolicy.addPersistentPreferredActivity(admin, home,
                            new ComponentName(own, HOME_ALIAS));
                } else {
                    devicePolicy.clearPackagePersistentPreferredActivities(admin, own);
                }
            });
        }
        // The actual global value is read back whether or not this app could set it. An unset
        // value reads as 0, and any non-zero value counts as staying awake.
        int stayOn = Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0);
        UserManager users = app.getSystemService(UserManager.class);
        // A missing UserManager reads as unrestricted.
        boolean restricted = users != null
                && users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);

        AudioManager audio = app.getSystemService(AudioManager.class);
        // policy.volume is scaled to the stream's range. With 50 and a maximum of 15: 750 / 100f =
        // 7.5, rounded to 8. The value is -1 without an AudioManager.
        int targetVolume = audio == null ? -1 : Math.round(policy.volume
                * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f);
        if (audio != null) {
            attempt(failures, "volume", () ->
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0));
        }
        // Without an AudioManager the volume never counts as matching.
        boolean volumeMatches = audio != null
                && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == targetVolume;

        // Lock task starts only where the device owner permits it, so a plain install never shows
        // the screen-pinning prompt.
        ActivityManager activities = app.getSystemService(ActivityManager.class);
        // This state is read before any change. lockMatches reads it again afterwards.
        boolean locked = lockTaskActive(activities);
        if (policy.kioskLocked && !locked && devicePolicy != null
                && devicePolicy.isLockTaskPermitted(own)) {
            attempt(failures, "start-lock-task", activity::startLockTask);
        } else if (!policy.kioskLocked && locked) {
            attempt(failures, "stop-lock-task", activity::stopLockTask);
        }
        boolean lockMatches = lockTaskActive(activities) == policy.kioskLocked;
        // An unlocked policy places no demand on HOME.
        boolean homePolicyMatches = !policy.kioskLocked
                || new ComponentName(own, HOME_ALIAS).flattenToString().equals(resolvedHome(app));

        Verification verification = new Verification(policy, orientation, orientationMatches,
                keepScreenOn, (stayOn != 0) == policy.alwaysOn, restricted != policy.debuggingAllowed,
                volumeMatches, lockMatches, homePolicyMatches, owner, failures);
        last = verification;
        if (!verification.fullyApplied) RalroDorLog.warn("device_policy", verification.error);
        return verification;
    }

    private interface Step {
        void run();
    }

    /** Runs one step; a platform refusal is recorded and the remaining steps still run. */
    private static void attempt(List<String> failures, String name, Step step) {
        try {
            step.run();
        } catch (RuntimeException error) {
            failures.add(name + ": " + error.getClass().getSimpleName());
        }
    }

    /**
     * A missing ActivityManager reads as not locked.
     */
    private static boolean lockTaskActive(ActivityManager activities) {
        return activities != null
                && activities.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    static Verification lastVerification() {
        return last;
    }

    /**
     * Makes the app eligible as HOME or not by enabling or disabling the HOME alias, its only
     * HOME entry. Never throws.
     */
    static void setHomeEligible(Context context, boolean eligible) {
        try {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(), HOME_ALIAS),
                    eligible ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException error) {
            RalroDorLog.warn("home_eligible", "eligible=" + eligible + " failed="
                    + error.getClass().getSimpleName());
        }
    }

    static boolean isDeviceOwner(Context context) {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        return policy != null && policy.isDeviceOwnerApp(context.getPackageName());
    }

    static ComponentName admin(Context context) {
        return new ComponentName(context.getPackageName(), RalroDorDeviceAdminReceiver.class.getName());
    }

    /** "device-owner", "profile-owner", "active-admin" or "none". */
    static String ownerScope(Context context) {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        if (policy == null) return "none";
        // Device owner is checked first, so a device owner is never reported with a narrower
        // scope.
        if (policy.isDeviceOwnerApp(context.getPackageName())) return "device-owner";
        if (policy.isProfileOwnerApp(context.getPackageName())) return "profile-owner";
        return policy.isAdminActive(admin(context)) ? "active-admin" : "none";
    }

    /** The flattened component HOME resolves to (the chooser when none is preferred); "" if none. */
    static String resolvedHome(Context context) {
        try {
            ResolveInfo info = context.getPackageManager()
                    .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                            PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null) return "";
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                    .flattenToString();
        } catch (RuntimeException error) {
            return "";
        }
    }

    /** Whether another enabled launcher could take HOME (see {@link HomeComponents}). */
    static boolean hasExternalHome(Context context) {
        return RootPackageLockdown.enabledExternalHomeComponent(context) != null;
    }
}
