package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateStoreTest {
    private static final String TOKEN = "tok-0123456789abcdef";
    private static final String CONFIG_URL = "http://127.0.0.1:8080/api/device/state";

    private Context context;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        stored = context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void enrollStoresTheTokenEncryptedAndSnapshotReadsItBack() {
        assertTrue(DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, " Lobby ", 5));

        String atRest = stored.getString("token", "");
        assertNotEquals(TOKEN, atRest);
        assertFalse(atRest.contains(TOKEN));
        assertTrue(DeviceTokenCipher.isEncrypted(atRest));
        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(context);
        assertTrue(snapshot.configured);
        assertEquals(TOKEN, snapshot.token);
        assertEquals("Lobby", snapshot.deviceName);
        assertEquals(10, snapshot.pollSeconds);
    }

    @Test
    public void unreadableTokenReadsAsUnconfiguredAndPlaintextIsMigrated() {
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        String atRest = stored.getString("token", "");
        // Flip one ciphertext character: GCM authentication fails.
        char last = atRest.charAt(atRest.length() - 3);
        stored.edit().putString("token", atRest.substring(0, atRest.length() - 3)
                + (last == 'A' ? 'B' : 'A') + atRest.substring(atRest.length() - 2)).commit();
        assertFalse(DeviceStateStore.snapshot(context).configured);

        stored.edit().putString("token", "v1:not-base64!").commit();
        assertFalse(DeviceStateStore.snapshot(context).configured);

        // An older plaintext enrollment is sealed on first read.
        stored.edit().putString("token", TOKEN).commit();
        assertEquals(TOKEN, DeviceStateStore.snapshot(context).token);
        assertTrue(DeviceTokenCipher.isEncrypted(stored.getString("token", "")));

        // A new enrollment rotates the key, so a token sealed before no longer opens.
        String sealedBefore = stored.getString("token", "");
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        stored.edit().putString("token", sealedBefore).commit();
        assertFalse(DeviceStateStore.snapshot(context).configured);
    }

    @Test
    public void kioskLockWithoutPortalPinAcceptsTheDefaultPin() throws Exception {
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        JSONObject body = new JSONObject()
                .put("schema", RemoteDesiredState.SCHEMA)
                .put("deviceId", "dev-1")
                .put("revision", 1)
                .put("policy", new JSONObject().put("kioskLocked", true))
                .put("content", new JSONObject().put("type", "unassigned"));
        RemoteDesiredState desired = RemoteDesiredState.parse(body.toString(), "dev-1");
        assertTrue(DeviceStateStore.commitDesired(context, desired,
                new DeviceStateStore.Content("unassigned", "", "")));

        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(context);
        assertTrue(snapshot.policy.kioskLocked);
        assertTrue(snapshot.maintenancePinIsDefault);
        assertEquals(MaintenancePinController.Result.WRONG_PIN,
                MaintenancePinController.verify(context, "9999").result);
        assertEquals(MaintenancePinController.Result.OK,
                MaintenancePinController.verify(context, MaintenancePinFloor.DEFAULT_PIN).result);
    }

    @Test
    public void corroboratedRejectionsReleaseTheKioskAndAnAcceptanceRestoresIt() throws Exception {
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        stored.edit().putBoolean("kiosk_locked", true).commit();
        long t = 1_000_000L;

        assertFalse(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.REJECTED, t));
        assertFalse(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.REJECTED, t + 60_000));
        assertTrue(DeviceStateStore.snapshot(context).policy.kioskLocked);
        assertTrue(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.REJECTED, t + 120_000));
        assertFalse(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.REJECTED, t + 180_000));

        DeviceStateStore.Snapshot revoked = DeviceStateStore.snapshot(context);
        assertTrue(revoked.enrollmentRevoked);
        assertFalse(revoked.policy.kioskLocked);
        assertTrue(revoked.policy.touchEnabled);
        assertTrue(revoked.storedKioskLocked);
        assertEquals(t + 120_000, revoked.revokedAtEpochMs);
        assertEquals(3, DeviceStateStore.pendingSelfUnlockReport(context).getInt("corroboratedRejections"));

        assertFalse(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.ACCEPTED, t + 240_000));
        DeviceStateStore.Snapshot restored = DeviceStateStore.snapshot(context);
        assertFalse(restored.enrollmentRevoked);
        assertTrue(restored.policy.kioskLocked);
        assertEquals("", restored.revokedReason);
    }
}
