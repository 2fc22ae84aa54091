/*
 * Tests DeviceStateStore through its own SharedPreferences file. Enrollment trims the name, raises
 * a short poll to the floor and seals the token. A plaintext token is sealed when it is first
 * read, and a token sealed before a re-enrollment no longer opens. An acceptance after a confirmed
 * revocation clears the revoked state and restores the stored kiosk lock.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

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
        // The file DeviceStateStore writes, opened directly so tests can read raw values and plant
        // old ones.
        stored = context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void enrollFloorsThePollAndSealsAPlaintextTokenUnderAKeyTheNextEnrollmentReplaces() {
        assertTrue(DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, " Lobby ", 5));
        DeviceStateStore.Snapshot enrolled = DeviceStateStore.snapshot(context);
        assertEquals("Lobby", enrolled.deviceName);
        // A requested 5 s poll is stored as 10, the floor.
        assertEquals(10, enrolled.pollSeconds);

        // An older plaintext enrollment is sealed on first read.
        stored.edit().putString("token", TOKEN).commit();
        assertEquals(TOKEN, DeviceStateStore.snapshot(context).token);
        // Reading the plaintext token returns it unchanged and rewrites the stored value in sealed
        // form.
        assertTrue(DeviceTokenCipher.isEncrypted(stored.getString("token", "")));

        // A new enrollment rotates the key, so a token sealed before no longer opens.
        String sealedBefore = stored.getString("token", "");
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        stored.edit().putString("token", sealedBefore).commit();
        // A token that no longer decrypts leaves the store reporting unconfigured, and the
        // snapshot call does not throw.
        assertFalse(DeviceStateStore.snapshot(context).configured);
    }

    @Test
    public void anAcceptanceAfterAConfirmedRevocationRestoresTheKioskLock() {
        DeviceStateStore.enroll(context, "dev-1", TOKEN, CONFIG_URL, "Lobby", 20);
        stored.edit().putBoolean("kiosk_locked", true).commit();
        // Spacing the rejections MIN_SPACING_MS apart makes each one count, so CONFIRM_COUNT of
        // them confirm the revocation.
        for (long t = 1; t <= EnrollmentRevocation.CONFIRM_COUNT; t++) {
            DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.REJECTED,
                    t * EnrollmentRevocation.MIN_SPACING_MS);
        }
        assertTrue(DeviceStateStore.snapshot(context).enrollmentRevoked);

        // recordConfigAttempt returns false for this ACCEPTED signal, yet the ledger is still
        // cleared, as the snapshot below shows.
        assertFalse(DeviceStateStore.recordConfigAttempt(context, EnrollmentRevocation.Signal.ACCEPTED, 1_000_000L));
        DeviceStateStore.Snapshot restored = DeviceStateStore.snapshot(context);
        assertFalse(restored.enrollmentRevoked);
        // The kiosk_locked value planted before the revocation takes effect again once the
        // revocation is lifted.
        assertTrue(restored.policy.kioskLocked);
        assertEquals("", restored.revokedReason);
    }
}
