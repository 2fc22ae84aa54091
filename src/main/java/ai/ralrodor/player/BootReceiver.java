package ai.ralrodor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the sync job and management service on every broadcast, then relaunches the player only
 * when shouldRelaunch allows it.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        RalroDorSyncJobService.schedule(context, state.pollSeconds);
        RalroDorManagementService.ensureRunning(context);
        String action = intent == null ? null : intent.getAction();
        // A null intent or action is passed through as a null action, so relaunch then rests only
        // on the configured and kiosk flags.
        if (!shouldRelaunch(action, state.configured, state.policy.kioskLocked)) return;
        try {
            // The app is made HOME-eligible before starting the activity, which also undoes any
            // earlier ceding by CrashLoopGuard, so the guard's ceded flag is cleared with it.
            DevicePolicyController.setHomeEligible(context, true);
            CrashLoopGuard.onHomeReclaimed(context);
            Intent launch = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launch);
        } catch (RuntimeException ignored) {
            // Relaunching from a broadcast is best effort.
        }
    }

    /**
     * Relaunch after a package update, on an unconfigured device, or under kiosk lock; a
     * configured device without kiosk lock is left on its own launcher unless the package was
     * replaced.
     */
    static boolean shouldRelaunch(String action, boolean configured, boolean kioskLocked) {
        return Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || !configured || kioskLocked;
    }
}
