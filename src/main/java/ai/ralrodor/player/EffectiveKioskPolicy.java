package ai.ralrodor.player;

/**
 * The single correction rule between the stored portal policy and the policy the device enforces.
 *
 * <ul>
 *   <li>A kiosk-locked device with no portal PIN gets the default maintenance PIN verifier
 *       ({@link MaintenancePinFloor}), so a technician is never locked out.</li>
 *   <li>A confirmed enrollment revocation releases the lock
 *       ({@link DeviceStateStore#withRevocationRelease}).</li>
 *   <li>An active maintenance session releases it too
 *       ({@link DeviceStateStore#withMaintenanceOverride}).</li>
 * </ul>
 */
final class EffectiveKioskPolicy {
    private EffectiveKioskPolicy() {
    }

    static Outcome decide(
            DeviceStateStore.Policy stored,
            boolean maintenanceModeActive,
            EnrollmentRevocation.Ledger ledger) {
        // The default verifier follows the stored kiosk claim, as sanitizedStatus reports it.
        boolean useDefaultPin = stored.kioskLocked;
        DeviceStateStore.Policy policy = new DeviceStateStore.Policy(stored.orientation, stored.alwaysOn,
                stored.volume, stored.kioskLocked, stored.touchEnabled, stored.touchNavEnabled,
                stored.systemNavEnabled, stored.swipeNavEnabled,
                MaintenancePinFloor.effectivePinHash(useDefaultPin, stored.maintenancePinHash),
                stored.debuggingAllowed, stored.remoteControlEnabled);
        boolean revoked = ledger.confirmed;
        // Revocation takes precedence. At most one release is applied, and maintenance is
        // considered only when no revocation is confirmed.
        if (revoked) {
            policy = DeviceStateStore.withRevocationRelease(policy);
        } else if (maintenanceModeActive) {
            policy = DeviceStateStore.withMaintenanceOverride(policy);
        }
        return new Outcome(policy, revoked,
                MaintenancePinFloor.usingDefaultPin(useDefaultPin, stored.maintenancePinHash),
                stored.kioskLocked,
                stored.maintenancePinHash != null && !stored.maintenancePinHash.trim().isEmpty());
    }

    static final class Outcome {
        final DeviceStateStore.Policy policy;
        final boolean enrollmentRevoked;
        final boolean maintenancePinIsDefault;
        final boolean storedKioskLocked;
        final boolean maintenancePinConfigured;

        Outcome(DeviceStateStore.Policy policy, boolean enrollmentRevoked, boolean maintenancePinIsDefault,
                boolean storedKioskLocked, boolean maintenancePinConfigured) {
            this.policy = policy;
            this.enrollmentRevoked = enrollmentRevoked;
            this.maintenancePinIsDefault = maintenancePinIsDefault;
            this.storedKioskLocked = storedKioskLocked;
            this.maintenancePinConfigured = maintenancePinConfigured;
        }
    }
}
