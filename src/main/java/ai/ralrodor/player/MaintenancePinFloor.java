/*
 * Chooses which PIN verifier applies when the portal has sent none, and how that choice is
 * reported. A non-blank managed hash always wins. Otherwise the built-in default hash applies only
 * when useDefaultPin is true, and null means no verifier at all. healthState applies the same
 * trim-and-blank test to report "set", "default" or "none".
 */
package ai.ralrodor.player;

/**
 * Maintenance PIN floor when the portal has not set one yet.
 */
final class MaintenancePinFloor {
    static final String DEFAULT_PIN = "1234";

    /**
     * PBKDF2-SHA256 verifier, 120k iterations, in MaintenancePinHasher's
     * format.
     */
    static final String DEFAULT_PIN_HASH =
            "pbkdf2_sha256$120000$RnJhbWVCcmlnaHREZWZhdQ$"
                    + "cR0TAQjm6Z1X1dV9zKb8jLG7y0Gqzf4PrkS5xmRjV3Q";

    private MaintenancePinFloor() {
    }

    static String effectivePinHash(boolean useDefaultPin,
            String managedMaintenancePinHash) {
        // Null and whitespace-only values count as no managed hash; a managed hash is returned
        // trimmed.
        final String managed = managedMaintenancePinHash == null
                ? ""
                : managedMaintenancePinHash.trim();
        if (!managed.isEmpty()) return managed;
        return useDefaultPin ? DEFAULT_PIN_HASH : null;
    }

    static boolean usingDefaultPin(boolean useDefaultPin,
            String managedMaintenancePinHash) {
        final String managed = managedMaintenancePinHash == null
                ? ""
                : managedMaintenancePinHash.trim();
        // Kept consistent with effectivePinHash: true exactly when that method would return
        // DEFAULT_PIN_HASH.
        return useDefaultPin && managed.isEmpty();
    }

    static String healthState(boolean useDefaultPin,
            String managedMaintenancePinHash) {
        return healthState(useDefaultPin,
                managedMaintenancePinHash != null
                        && !managedMaintenancePinHash.trim().isEmpty());
    }

    static String healthState(boolean useDefaultPin, boolean pinVerifierPresent) {
        // A present verifier reports "set" regardless of useDefaultPin.
        if (pinVerifierPresent) return "set";
        return useDefaultPin ? "default" : "none";
    }

    /** Plain-language operator notice for the technician maintenance surface. */
    static String badge() {
        return "MAINTENANCE PIN NOT SET — set one in the RalroDor portal.";
    }
}
