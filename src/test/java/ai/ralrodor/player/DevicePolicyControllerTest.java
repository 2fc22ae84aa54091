/*
 * Exercises DevicePolicyController and CrashLoopGuard under Robolectric. commitPolicy enrolls a
 * device once and commits a desired state whose revision rises on every call. Each policy test
 * passes the resulting snapshot to apply on a built Activity and reads the returned Verification.
 * Without device ownership, only orientation, screen-on and volume take effect and the rest is
 * reported. With the admin as device owner, lock-task and the debugging restriction follow the
 * policy both ways. The HOME test checks that the launcher alias is disabled and re-enabled as the
 * crash-loop guard, boot receiver and focus decide.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicePolicyControllerTest {
    /**
     * The launcher alias in flattened package/class form, which resolvedHome returns while the
     * player holds HOME.
     */
    static final String ALIAS = "ai.ralrodor.player/ai.ralrodor.player.HomeLauncherAlias";
    /**
     * Static, so each commitPolicy call in a run gets a revision one higher than the call before.
     */
    private static long revision;

    private Context context;

    /** Enrolls "dev-1" and commits a desired state with the given policy and unassigned content. */
    static void commitPolicy(Context context, String policyJson) throws Exception {
        AndroidKeyStoreStandIn.install();
        // Enrollment runs only while the store is unconfigured, so a second call keeps the same
        // device and replaces only the desired state.
        if (!DeviceStateStore.snapshot(context).configured) {
            assertTrue(DeviceStateStore.enroll(context, "dev-1", "tok-0123456789abcdef",
                    "http://localhost:9/api/device/state", "Lobby screen", 20));
        }
        // deviceId dev-1 matches both the enrolled device and the id passed for checking, and the
        // policy JSON is spliced in as given.
        RemoteDesiredState desired = RemoteDesiredState.parse("{\"schema\":\"ralrodor-device-state/v1\","
                + "\"deviceId\":\"dev-1\",\"revision\":" + (++revision) + ",\"policy\":" + policyJson
                + ",\"content\":{\"type\":\"unassigned\"}}", "dev-1");
        assertTrue(DeviceStateStore.commitDesired(context, desired,
                new DeviceStateStore.Content("unassigned", "", "")));
    }

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void crashLoopGuardCedesAndReclaimsHomeThroughTheAlias() {
        PackageManager packages = context.getPackageManager();
        ComponentName alias = ComponentName.unflattenFromString(ALIAS);
        assertEquals(ALIAS, DevicePolicyController.resolvedHome(context));
        // THRESHOLD - 1 starts are one short of the limit, so the alias still resolves as HOME.
        for (int start = 1; start < CrashLoopGuard.THRESHOLD; start++) CrashLoopGuard.onProcessStart(context);
        assertEquals(ALIAS, DevicePolicyController.resolvedHome(context));

        // The start that reaches THRESHOLD disables the alias component, so HOME resolves to
        // something else.
        CrashLoopGuard.onProcessStart(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
        assertNotEquals(ALIAS, DevicePolicyController.resolvedHome(context));

        // A boot relaunch takes HOME back; a start that again never gains focus cedes it again.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ALIAS, DevicePolicyController.resolvedHome(context));
        // After the boot relaunch, a single start without onUiFocused cedes HOME again, not
        // another THRESHOLD starts.
        CrashLoopGuard.onProcessStart(context);
        assertNotEquals(ALIAS, DevicePolicyController.resolvedHome(context));

        // Gaining UI focus re-enables the alias and gives HOME back to it.
        CrashLoopGuard.onUiFocused(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        assertEquals(ALIAS, DevicePolicyController.resolvedHome(context));
    }

    @Test
    public void withoutDeviceOwnerTheWindowPartsApplyAndTheRestIsReported() throws Exception {
        commitPolicy(context, "{\"orientation\":\"portrait\",\"volume\":40,\"kioskLocked\":true}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(context);

        // The policy asks for portrait, volume 40 and a kiosk lock, and the app is not device
        // owner.
        DevicePolicyController.Verification verification = DevicePolicyController.apply(activity, snapshot);

        assertSame(verification, DevicePolicyController.lastVerification());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(verification.orientationMatches && verification.keepScreenOn && verification.awakeMatches);
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Volume 40 is taken as a percentage of the stream maximum: with a maximum of 15, 0.4 x 15
        // = 6 steps.
        assertEquals(Math.round(0.4f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(verification.volumeMatches);
        // Without device owner, neither lock-task nor the global awake setting matches, and the
        // error names lock-task and ends with the not-device-owner suffix.
        assertFalse(verification.lockMatches);
        assertFalse(verification.globalAwakeMatches);
        assertFalse(verification.fullyApplied);
        assertTrue(verification.error, verification.error.contains("lock-task")
                && verification.error.endsWith("(not device owner)"));
        // matches holds for the snapshot the verification was made from, despite the unmet parts,
        // and fails once a new revision changes the policy.
        assertTrue(verification.matches(snapshot));
        assertEquals("none", DevicePolicyController.ownerScope(context));

        commitPolicy(context, "{\"orientation\":\"portrait\",\"volume\":40}");
        assertFalse(verification.matches(DeviceStateStore.snapshot(context)));
    }

    @Test
    public void deviceOwnerLocksTheTaskPinsHomeAndRestrictsDebugging() throws Exception {
        ComponentName admin = DevicePolicyController.admin(context);
        // Robolectric's DevicePolicyManager shadow makes the player's admin component the device
        // owner.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // kioskLocked true enters lock-task mode, and debuggingAllowed false adds
        // DISALLOW_DEBUGGING_FEATURES.
        commitPolicy(context, "{\"kioskLocked\":true,\"debuggingAllowed\":false,\"alwaysOn\":false}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager activities = context.getSystemService(ActivityManager.class);

        DevicePolicyController.Verification locked =
                DevicePolicyController.apply(activity, DeviceStateStore.snapshot(context));

        assertTrue(locked.error, locked.fullyApplied);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        assertTrue(context.getSystemService(UserManager.class)
                .hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertEquals("device-owner", DevicePolicyController.ownerScope(context));

        // With kioskLocked and debuggingAllowed left out, applying to the same activity leaves
        // lock-task mode and removes the debugging restriction.
        commitPolicy(context, "{\"alwaysOn\":false}");
        DevicePolicyController.Verification released =
                DevicePolicyController.apply(activity, DeviceStateStore.snapshot(context));
        assertTrue(released.error, released.fullyApplied);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
        assertFalse(context.getSystemService(UserManager.class)
                .hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void externalHomeCountsOnlyRealLaunchers() {
        assertFalse(DevicePolicyController.hasExternalHome(context));
        // A Settings FallbackHome that answers the HOME intent does not count as an external
        // launcher.
        addHomeActivity(new ComponentName("com.android.settings", "com.android.settings.FallbackHome"));
        assertFalse(DevicePolicyController.hasExternalHome(context));
        // A third-party launcher's HOME activity does count.
        addHomeActivity(new ComponentName("com.example.launcher", "com.example.launcher.Home"));
        assertTrue(DevicePolicyController.hasExternalHome(context));
    }

    private void addHomeActivity(ComponentName component) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(component);
        // CATEGORY_DEFAULT is added because implicit intent resolution only matches activities
        // that declare it along with MAIN and HOME.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, home);
    }
}
