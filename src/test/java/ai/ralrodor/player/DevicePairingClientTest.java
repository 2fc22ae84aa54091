/*
 * Runs DevicePairingClient.submit against a ManagementPortalStandIn started for each test, with
 * the portal address supplied through the app's managed-configuration restrictions. A good code
 * must enroll the device in DeviceStateStore, keep the token unreadable in the preferences file,
 * start RalroDorManagementService and schedule the sync job. Wrong, short, unaddressed and reused
 * codes must each give exactly one failure callback carrying a message.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;
import portal.ManagementPortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicePairingClientTest {
    private Application context;
    private ManagementPortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        portal = ManagementPortalStandIn.start(0);
        pointAt(context, portal.baseUrl());
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Sets the managed-configuration portal address, as the device's management console would. */
    static void pointAt(Context context, String portalUrl) {
        Bundle restrictions = new Bundle();
        restrictions.putString(DevicePairingClient.PORTAL_URL_KEY, portalUrl);
        // Robolectric's RestrictionsManager shadow holds this bundle as the app's restrictions,
        // and DevicePairingClient reads the portal address from PORTAL_URL_KEY there.
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
    }

    /** Submits a code and waits for the one callback: null on success, else the failure message. */
    static String pair(Context context, String code) throws InterruptedException {
        AtomicReference<String> failure = new AtomicReference<>();
        AtomicInteger callbacks = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        DevicePairingClient.submit(context, code, new DevicePairingClient.Callback() {
            @Override public void onSuccess() {
                callbacks.incrementAndGet();
                done.countDown();
            }

            @Override public void onFailure(String message) {
                failure.set(message);
                callbacks.incrementAndGet();
                done.countDown();
            }
        });
        // Twenty seconds bounds the round trip to the local portal, so a missing callback fails
        // the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The pause gives a second callback time to arrive before the count is checked, so success
        // followed by failure is not mistaken for a single result.
        Thread.sleep(100);
        assertEquals(1, callbacks.get());
        // Null means onSuccess ran, because only onFailure sets the reference.
        return failure.get();
    }

    @Test
    public void pairingWithTheStandInEnrollsTheDeviceAndStartsTheSync() throws Exception {
        assertNull(pair(context, portal.mintPairingCode()));

        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(context);
        assertTrue(snapshot.configured);
        assertEquals("screen-1", snapshot.deviceId);
        // The config URL stored at enrollment is the portal's base URL with /api/device/state
        // appended.
        assertEquals(portal.baseUrl() + "/api/device/state", snapshot.configUrl);
        String atRest = context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE)
                .getString("token", "");
        assertFalse(snapshot.token.isEmpty());
        // The string at rest neither equals nor contains the token the snapshot returns, so the
        // token is not kept in plain text.
        assertNotEquals(snapshot.token, atRest);
        assertFalse(atRest.contains(snapshot.token));
        assertEquals(RalroDorManagementService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(RalroDorSyncJobService.isScheduled(context));
    }

    @Test
    public void wrongShortOrUnaddressedCodesFailWithAMessage() throws Exception {
        String code = portal.mintPairingCode();
        // Picks an eight-digit code that is sure to differ from the minted one, so it is refused
        // as wrong and not as malformed.
        String wrong = code.equals("00000000") ? "00000001" : "00000000";
        assertEquals("The portal did not accept this pairing code.", pair(context, wrong));
        assertEquals("The pairing code has 8 digits.", pair(context, "1234"));
        // With the address set to empty, the failure message names the restriction key.
        pointAt(context, "");
        assertTrue(pair(context, code).contains(DevicePairingClient.PORTAL_URL_KEY));
        pointAt(context, portal.baseUrl());
        // The minted code still pairs after the unaddressed attempt, so that failed attempt did
        // not use it up.
        assertNull(pair(context, code));
        // A code pairs once.
        assertNotNull(pair(context, code));
        // The refused reuse leaves the earlier enrollment in place.
        assertTrue(DeviceStateStore.snapshot(context).configured);
    }
}
