/*
 * Checks EffectiveKioskPolicy.decide, which turns a stored policy, a maintenance flag and a
 * revocation ledger into the policy actually applied. A kiosk lock without a portal PIN gets
 * MaintenancePinFloor's default hash, and an unlocked policy drops the verifier. Maintenance lifts
 * the lock and enables touch while keeping the verifier and reporting the stored lock.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectiveKioskPolicyTest {
    /**
     * An all-zero, unconfirmed ledger, so revocation plays no part in these cases.
     */
    private static final EnrollmentRevocation.Ledger CLEAR = new EnrollmentRevocation.Ledger(0, 0, 0, false);

    /**
     * Only the kiosk lock, touch flag and PIN hash vary between cases. The other arguments stay
     * fixed, orientation among them as landscape.
     */
    private static DeviceStateStore.Policy stored(boolean kioskLocked, boolean touchEnabled, String pinHash) {
        return new DeviceStateStore.Policy("landscape", true, 40, kioskLocked, touchEnabled,
                false, false, false, pinHash, false, true);
    }

    @Test
    public void kioskLockWithoutPortalPinGetsTheDefaultVerifier() {
        EffectiveKioskPolicy.Outcome locked = EffectiveKioskPolicy.decide(stored(true, false, null), false, CLEAR);
        assertTrue(locked.policy.kioskLocked);
        assertFalse(locked.policy.touchEnabled);
        assertEquals(MaintenancePinFloor.DEFAULT_PIN_HASH, locked.policy.maintenancePinHash);
        assertTrue(locked.maintenancePinIsDefault);
        assertFalse(locked.maintenancePinConfigured);

        EffectiveKioskPolicy.Outcome portalPin = EffectiveKioskPolicy.decide(stored(true, true, "pbkdf2_sha256$1$a$b"), false, CLEAR);
        assertEquals("pbkdf2_sha256$1$a$b", portalPin.policy.maintenancePinHash);
        assertFalse(portalPin.maintenancePinIsDefault);
        assertTrue(portalPin.maintenancePinConfigured);

        // A blank hash on an unlocked policy becomes null and counts as neither default nor
        // configured.
        EffectiveKioskPolicy.Outcome unlocked = EffectiveKioskPolicy.decide(stored(false, true, " "), false, CLEAR);
        assertNull(unlocked.policy.maintenancePinHash);
        assertFalse(unlocked.maintenancePinIsDefault);
        assertFalse(unlocked.maintenancePinConfigured);
    }

    @Test
    public void maintenanceReleasesTheLockButKeepsTheVerifier() {
        EffectiveKioskPolicy.Outcome maintenance = EffectiveKioskPolicy.decide(stored(true, false, null), true, CLEAR);
        assertFalse(maintenance.policy.kioskLocked);
        assertTrue(maintenance.policy.touchEnabled);
        // storedKioskLocked still reports the stored lock while the effective policy is unlocked.
        assertTrue(maintenance.storedKioskLocked);
        assertFalse(maintenance.enrollmentRevoked);
        // The PIN verifier stays, so maintenance can be entered again after a relock.
        assertEquals(MaintenancePinFloor.DEFAULT_PIN_HASH, maintenance.policy.maintenancePinHash);
        assertEquals("landscape", maintenance.policy.orientation);
    }
}
