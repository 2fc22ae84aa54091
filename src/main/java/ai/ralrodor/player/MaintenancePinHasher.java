/*
 * Creates and checks PBKDF2-HMAC-SHA256 PIN verifiers in the text form
 * algorithm$iterations$salt$key, using unpadded Base64 for the salt and the key. hash draws a
 * fresh random salt and derives a 256-bit key. verify parses a stored verifier, re-derives a key
 * with that verifier's own salt and iteration count, and compares the two keys without an early
 * exit. A malformed verifier is treated as a wrong PIN rather than an error.
 */
package ai.ralrodor.player;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Portal-managed maintenance PIN verifier for the local Maintenance Mode gate. */
final class MaintenancePinHasher {
    private static final String ALGORITHM = "pbkdf2_sha256";
    private static final int ITERATIONS = 120_000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;

    private MaintenancePinHasher() {
    }

    /**
     * Each call uses a new salt, so hashing one PIN twice gives different strings. Both still
     * verify.
     */
    static String hash(String plaintextPin) {
        final byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        final byte[] key = derive(plaintextPin, salt, ITERATIONS);
        return ALGORITHM + "$" + ITERATIONS + "$"
                + encode(salt) + "$" + encode(key);
    }

    static boolean verify(String plaintextPin, String storedVerifier) {
        if (plaintextPin == null || storedVerifier == null) return false;
        // The -1 limit keeps empty trailing fields, so a verifier ending in "$" still splits into
        // four parts. Its empty key then decodes to zero bytes and fails the length check.
        final String[] parts = storedVerifier.split("\\$", -1);
        if (parts.length != 4 || !ALGORITHM.equals(parts[0])) return false;
        final int iterations;
        final byte[] salt;
        final byte[] expected;
        try {
            iterations = Integer.parseInt(parts[1]);
            // The stored count, not ITERATIONS, drives derivation, so verifiers with other counts
            // still verify. The upper bound caps the work one check can cost.
            if (iterations <= 0 || iterations > 10_000_000) return false;
            salt = decode(parts[2]);
            expected = decode(parts[3]);
        } catch (RuntimeException error) {
            return false;
        }
        return constantTimeEquals(
                expected, derive(plaintextPin, salt, iterations));
    }

    /**
     * Throws IllegalStateException if the platform lacks PBKDF2WithHmacSHA256, and verify does not
     * catch it.
     */
    private static byte[] derive(String pin, byte[] salt, int iterations) {
        try {
            final SecretKeyFactory factory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(
                            new PBEKeySpec(pin.toCharArray(), salt,
                                    iterations, KEY_BITS))
                    .getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException error) {
            throw new IllegalStateException(
                    "PBKDF2WithHmacSHA256 is unavailable", error);
        }
    }

    private static boolean constantTimeEquals(byte[] first, byte[] second) {
        // Only the length comparison can return early; for equal lengths every byte is XORed into
        // the difference before the result is known.
        if (first.length != second.length) return false;
        int difference = 0;
        for (int i = 0; i < first.length; i++) {
            difference |= first[i] ^ second[i];
        }
        return difference == 0;
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] decode(String value) {
        // The standard decoder accepts the unpadded text that encode produces.
        return Base64.getDecoder().decode(value);
    }
}
