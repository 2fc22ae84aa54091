/*
 * Exercises MaintenancePinHasher's hash-and-verify round trip, its refusal of altered or missing
 * inputs, and the three results of MaintenancePinFloor.healthState. A verifier is split on "$"
 * into four fields, and each bad case changes exactly one of them.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MaintenancePinHasher's verifier format and the PIN health MaintenancePinFloor reports. */
public class MaintenancePinTest {

    @Test
    public void hashedPinVerifiesOnlyItselfWithAFreshSaltEachTime() {
        String verifier = MaintenancePinHasher.hash("2580");
        assertTrue(verifier.startsWith("pbkdf2_sha256$120000$"));
        assertTrue(MaintenancePinHasher.verify("2580", verifier));
        assertFalse(MaintenancePinHasher.verify("2581", verifier));
        // Two hashes of the same PIN differ, so each verifier carries its own random part.
        assertNotEquals(verifier, MaintenancePinHasher.hash("2580"));
    }

    @Test
    public void malformedVerifiersAndMissingInputsAreRefused() {
        String good = MaintenancePinHasher.hash("2580");
        // parts[0] is the algorithm name, parts[1] the iteration count (120000), and parts[3] the
        // derived key.
        String[] parts = good.split("\\$");
        // Each of these is refused: null, another algorithm, a missing field, a count of 0, a
        // count of 10000001, a non-numeric count, and a key cut to 22 characters.
        String[] bad = {
                null,
                "pbkdf2_sha1$" + parts[1] + "$" + parts[2] + "$" + parts[3],
                parts[0] + "$" + parts[1] + "$" + parts[2],
                parts[0] + "$0$" + parts[2] + "$" + parts[3],
                parts[0] + "$10000001$" + parts[2] + "$" + parts[3],
                parts[0] + "$many$" + parts[2] + "$" + parts[3],
                // A key of another length is refused, not compared up to the shorter one.
                parts[0] + "$" + parts[1] + "$" + parts[2] + "$" + parts[3].substring(0, 22),
        };
        for (String verifier : bad) {
            assertFalse(verifier, MaintenancePinHasher.verify("2580", verifier));
        }
        // A null PIN is refused even against a valid verifier.
        assertFalse(MaintenancePinHasher.verify(null, good));
    }

    @Test
    public void pinHealthIsSetDefaultOrNone() {
        // true as the second argument gives set, true as the first argument alone gives default,
        // and false for both gives none.
        assertEquals("set", MaintenancePinFloor.healthState(false, true));
        assertEquals("default", MaintenancePinFloor.healthState(true, false));
        assertEquals("none", MaintenancePinFloor.healthState(false, false));
    }
}
