/*
 * Drives MainActivity under Robolectric. Each test prepares state in DeviceStateStore, the
 * committed policy or a started portal, then builds the activity and checks what is shown, what
 * PlayerRuntimeStatus reports, and how touches, commit broadcasts and the PIN overlay change it.
 * Touches are synthesized as MotionEvent pairs on a private clock. A probe view added over the
 * content counts the touches that get through. Work on the app's own threads is waited for with
 * await, which alternates short sleeps with idling the main looper.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnotia.museumplayer.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import keystore.AndroidKeyStoreStandIn;
import portal.ManagementPortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    /**
     * Event time for the synthesized taps. It starts at 10 s and each tap moves it forward, so no
     * two gestures share a timestamp.
     */
    private long clock = 10_000L;
    /**
     * Touch events that reached the probe view; a tap that gets through adds 2, one for its down
     * and one for its up.
     */
    private int probeTouches;

    @Before
    public void setUp() {
        // Installed before each test, ahead of any store or activity being touched.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void endAnySession() {
        // MaintenancePinController keeps its session in static state, so ending it with NONE here
        // stops one test's maintenance session from leaking into the next.
        MaintenancePinController.endSession(MaintenancePinController.SessionEnd.NONE);
    }

    @Test
    public void unpairedStartShowsThePairingScreenAndPairsThere() throws Exception {
        ManagementPortalStandIn portal = ManagementPortalStandIn.start(0);
        try {
            DevicePairingClientTest.pointAt(context, portal.baseUrl());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity shell = controller.get();
            assertTrue(shell.findViewById(R.id.pairing_code_input).isShown());
            ((EditText) shell.findViewById(R.id.pairing_code_input)).setText(portal.mintPairingCode());
            shell.findViewById(R.id.pairing_submit_button).performClick();
            // Paired, the shell is recreated onto the managed content: here the idle screen.
            await(() -> controller.get() != shell);
            // Once pairing completes, the store reports the device as configured and the recreated
            // activity has no pairing input.
            assertTrue(DeviceStateStore.snapshot(context).configured);
            assertNull(controller.get().findViewById(R.id.pairing_code_input));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void pairedWithUnassignedContentShowsTheIdleScreen() {
        assertTrue(DeviceStateStore.enroll(context, "dev-1", "tok-0123456789abcdef",
                "http://localhost:9/api/device/state", "Lobby screen", 20));
        // The device is enrolled but has no content, so the screen shows the label passed to
        // enroll and the renderer reports idle-unassigned.
        MainActivity shell = start();
        assertNull(shell.findViewById(R.id.pairing_code_input));
        assertTrue(showsText(shell.getWindow().getDecorView(), "Lobby screen"));
        assertEquals("idle-unassigned", PlayerRuntimeStatus.snapshot().rendererState);
    }

    @Test
    public void policyFlagsShowTheNavBarAndGateTouchAndACommitReappliesThem() throws Exception {
        // With touchEnabled false, the tap at (100, 100) must not reach the probe, while both
        // parts of the navigation bar show.
        DevicePolicyControllerTest.commitPolicy(context,
                "{\"touchNavEnabled\":true,\"systemNavEnabled\":true,\"touchEnabled\":false}");
        MainActivity shell = start();
        addProbe(shell);
        assertTrue(shell.findViewById(R.id.touch_nav_bar).isShown());
        assertTrue(shell.findViewById(R.id.touch_nav_system_home).isShown());
        tap(shell, 100, 100);
        assertEquals(0, probeTouches);

        // The second policy leaves out systemNavEnabled and touchEnabled. After the commit
        // broadcast, the system home button hides and the tap reaches the probe (down and up, so
        // 2). The same activity is still alive afterwards.
        DevicePolicyControllerTest.commitPolicy(context, "{\"touchNavEnabled\":true}");
        context.sendBroadcast(new Intent(RemoteSyncClient.ACTION_DESIRED_STATE_COMMITTED)
                .setPackage(context.getPackageName()));
        idle();
        assertTrue(shell.findViewById(R.id.touch_nav_bar).isShown());
        assertFalse(shell.findViewById(R.id.touch_nav_system_home).isShown());
        tap(shell, 100, 100);
        assertEquals(2, probeTouches);
        assertFalse(shell.isDestroyed());
    }

    @Test
    public void aCommitWithOtherContentReloadsTheShell() throws Exception {
        DevicePolicyControllerTest.commitPolicy(context, "{}");
        MainActivity shell = start();
        // A revision whose content is a URL. Committing it and then broadcasting the commit
        // destroys this shell, and the renderer reports web-loading.
        RemoteDesiredState desired = RemoteDesiredState.parse("{\"schema\":\"ralrodor-device-state/v1\","
                + "\"deviceId\":\"dev-1\",\"revision\":90,\"policy\":{},"
                + "\"content\":{\"type\":\"url\",\"url\":\"https://example.com/\"}}", "dev-1");
        DeviceStateStore.commitDesired(context, desired,
                new DeviceStateStore.Content("url", "", "https://example.com/"));
        context.sendBroadcast(new Intent(RemoteSyncClient.ACTION_DESIRED_STATE_COMMITTED)
                .setPackage(context.getPackageName()));
        idle();
        assertTrue(shell.isDestroyed());
        assertEquals("web-loading", PlayerRuntimeStatus.snapshot().rendererState);
    }

    @Test
    public void cornerTapsAndTheRightPinOpenMaintenanceWhichReleasesTheLockUntilRelock() throws Exception {
        // Makes the app the device owner, which this test needs to see lock task mode reported as
        // LOCKED.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(DevicePolicyController.admin(context));
        // The policy carries a verifier for 2468, made by the same hasher that the PIN check
        // verifies against.
        DevicePolicyControllerTest.commitPolicy(context, "{\"kioskLocked\":true,\"touchEnabled\":false,"
                + "\"maintenancePinHash\":\"" + MaintenancePinHasher.hash("2468") + "\"}");
        MainActivity shell = start();
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        View overlay = shell.findViewById(R.id.maintenance_pin_overlay);
        View banner = shell.findViewById(R.id.maintenance_mode_banner);

        // One tap short of REQUIRED_TAPS in the corner leaves the overlay hidden; the final tap
        // opens it.
        tapCorner(shell, CornerTapGestureDetector.REQUIRED_TAPS - 1);
        assertFalse(overlay.isShown());
        tapCorner(shell, 1);
        assertTrue(overlay.isShown());

        // A wrong PIN keeps the overlay up and the banner hidden; its status message is polled for
        // with await.
        submitPin(shell, "1111");
        await(() -> "Wrong PIN.".equals(pinStatus(shell)));
        assertTrue(overlay.isShown());
        assertFalse(banner.isShown());

        // The right PIN shows the banner, hides the overlay, releases lock task mode and lets
        // touches through. The probe, added only now, sees the tap's down and up.
        submitPin(shell, "2468");
        await(banner::isShown);
        assertFalse(overlay.isShown());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
        addProbe(shell);
        tap(shell, 100, 100);
        assertEquals(2, probeTouches);
        await(() -> ((TextView) banner).getText().toString().contains("Lockdowns are temporarily off"));

        // Relocking ends the session as TECHNICIAN_RELOCK and restores LOCKED. Touch is gated
        // again, so the count stays at 2.
        shell.findViewById(R.id.maintenance_relock_button).performClick();
        assertFalse(banner.isShown());
        assertFalse(MaintenancePinController.isMaintenanceModeActive());
        assertEquals(MaintenancePinController.SessionEnd.TECHNICIAN_RELOCK,
                MaintenancePinController.lastSessionEnd());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        tap(shell, 100, 100);
        assertEquals(2, probeTouches);
    }

    @Test
    public void theDefaultPinOpensMaintenanceWithItsBadgeAndTheSessionEndsAtItsTimeout() throws Exception {
        // The policy has no PIN hash, so DEFAULT_PIN opens maintenance and the banner text ends
        // with the floor's badge.
        DevicePolicyControllerTest.commitPolicy(context, "{\"kioskLocked\":true}");
        MainActivity shell = start();
        TextView banner = shell.findViewById(R.id.maintenance_mode_banner);
        tapCorner(shell, CornerTapGestureDetector.REQUIRED_TAPS);
        submitPin(shell, MaintenancePinFloor.DEFAULT_PIN);
        await(banner::isShown);
        assertTrue(banner.getText().toString().endsWith(MaintenancePinFloor.badge()));

        // Advancing the main looper's clock by SESSION_TIMEOUT_MS runs the session's timeout,
        // which hides the banner and records SESSION_EXPIRED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MaintenancePinController.SESSION_TIMEOUT_MS));
        assertFalse(banner.isShown());
        assertEquals(MaintenancePinController.SessionEnd.SESSION_EXPIRED,
                MaintenancePinController.lastSessionEnd());
    }

    /**
     * setup takes the activity through create, start, resume and visible; idle then runs the work
     * those steps posted.
     */
    static MainActivity start() {
        MainActivity shell = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return shell;
    }

    /**
     * The probe fills the content area on top of the activity's own views, so a tap reaches it
     * only when the activity's touch dispatch passes it on.
     */
    private void addProbe(MainActivity shell) {
        View probe = new View(shell);
        probe.setOnTouchListener((view, event) -> {
            probeTouches++;
            return true;
        });
        shell.addContentView(probe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
    }

    /**
     * Taps 10 px in from the right edge and 10 px below the top; with a decor 320 px wide, for
     * example, each tap lands at (310, 10).
     */
    private void tapCorner(MainActivity shell, int taps) {
        int width = shell.getWindow().getDecorView().getWidth();
        for (int tap = 0; tap < taps; tap++) tap(shell, width - 10, 10);
    }

    /**
     * The clock first moves on by 200 ms, then the down is sent at clock and the up 50 ms later.
     * The first tap in a test is therefore down at 10200 and up at 10250.
     */
    private void tap(MainActivity shell, float x, float y) {
        clock += 200;
        MotionEvent down = MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(clock, clock + 50, MotionEvent.ACTION_UP, x, y, 0);
        shell.dispatchTouchEvent(down);
        shell.dispatchTouchEvent(up);
    }

    private static void submitPin(MainActivity shell, String pin) {
        ((EditText) shell.findViewById(R.id.maintenance_pin_input)).setText(pin);
        shell.findViewById(R.id.maintenance_pin_submit).performClick();
    }

    /**
     * Takes the overlay's last child as its status line, so this relies on that TextView staying
     * last in the layout.
     */
    private static String pinStatus(MainActivity shell) {
        ViewGroup overlay = shell.findViewById(R.id.maintenance_pin_overlay);
        return ((TextView) overlay.getChildAt(overlay.getChildCount() - 1)).getText().toString();
    }

    /**
     * Polls at most 1000 times, each a 10 ms sleep followed by a looper idle, which gives roughly
     * 10 s before the final assertion fails. The sleep lets other threads progress; the idle runs
     * whatever they posted.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the tasks currently due on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a shown TextView whose whole text equals the given text; a partial
     * match does not count.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int child = 0; child < group.getChildCount(); child++) {
            if (showsText(group.getChildAt(child), text)) return true;
        }
        return false;
    }
}
