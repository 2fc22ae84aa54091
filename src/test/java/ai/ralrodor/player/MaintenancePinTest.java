package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MaintenancePinHasher's verifier format together with MaintenancePinFloor's default. */
public class MaintenancePinTest {

    @Test
    public void hashedPinVerifiesOnlyItselfWithAFreshSaltEachTime() {
        String verifier = MaintenancePinHasher.hash("2580");
        assertTrue(verifier.startsWith("pbkdf2_sha256$120000$"));
        assertTrue(MaintenancePinHasher.verify("2580", verifier));
        assertFalse(MaintenancePinHasher.verify("2581", verifier));
        assertNotEquals(verifier, MaintenancePinHasher.hash("2580"));
    }

    @Test
    public void malformedVerifiersAndMissingInputsAreRefused() {
        String good = MaintenancePinHasher.hash("2580");
        String[] parts = good.split("\\$");
        String[] bad = {
                null,
                "pbkdf2_sha1$" + parts[1] + "$" + parts[2] + "$" + parts[3],
                parts[0] + "$" + parts[1] + "$" + parts[2],
                good + "$",
                parts[0] + "$0$" + parts[2] + "$" + parts[3],
                parts[0] + "$10000001$" + parts[2] + "$" + parts[3],
                parts[0] + "$many$" + parts[2] + "$" + parts[3],
                parts[0] + "$" + parts[1] + "$not base64!$" + parts[3],
                // A key of another length is refused, not compared up to the shorter one.
                parts[0] + "$" + parts[1] + "$" + parts[2] + "$" + parts[3].substring(0, 22),
        };
        for (String verifier : bad) {
            assertFalse(verifier, MaintenancePinHasher.verify("2580", verifier));
        }
        assertFalse(MaintenancePinHasher.verify(null, good));
    }

    @Test
    public void defaultFloorAppliesOnlyWhileNoManagedPinIsSet() {
        String floor = MaintenancePinFloor.effectivePinHash(true, "  ");
        assertEquals(MaintenancePinFloor.DEFAULT_PIN_HASH, floor);
        assertTrue(MaintenancePinHasher.verify(MaintenancePinFloor.DEFAULT_PIN, floor));
        assertTrue(MaintenancePinFloor.usingDefaultPin(true, null));
        assertEquals("default", MaintenancePinFloor.healthState(true, (String) null));

        String managed = MaintenancePinHasher.hash("9876");
        assertEquals(managed, MaintenancePinFloor.effectivePinHash(true, managed));
        assertFalse(MaintenancePinFloor.usingDefaultPin(true, managed));
        assertEquals("set", MaintenancePinFloor.healthState(true, managed));

        assertNull(MaintenancePinFloor.effectivePinHash(false, null));
        assertFalse(MaintenancePinFloor.usingDefaultPin(false, ""));
        assertEquals("none", MaintenancePinFloor.healthState(false, false));
    }
}
