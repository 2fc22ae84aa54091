/*
 * Keeps the device token encrypted at rest under one Android Keystore key, held under a single
 * alias that every method shares. Enrollment always generates a new key under that alias,
 * replacing the old one. Later sealing reuses the existing key, or creates one if none exists.
 * Opening a value needs the key that sealed it. The seal and decrypt methods share the stored
 * layout, so a change to one must be matched in the other.
 */
package ai.ralrodor.player;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the device token at rest with an AES-256/GCM key that never leaves Android Keystore.
 * The stored form is {@code v1:} followed by Base64 of the 12-byte IV and the ciphertext.
 */
final class DeviceTokenCipher {
    private static final String PROVIDER = "AndroidKeyStore";
    /**
     * Every sealed token depends on the key under this alias, so renaming it leaves all stored
     * tokens unreadable.
     */
    private static final String ALIAS = "ralrodor_device_token_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String PREFIX = "v1:";
    private static final int IV_BYTES = 12;
    /**
     * The ciphertext body ends with a 16-byte authentication tag, which decrypt must expect at
     * this same length.
     */
    private static final int TAG_BITS = 128;

    private DeviceTokenCipher() {
    }

    /**
     * A new enrollment gets a fresh key, so a token sealed for an earlier enrollment no longer
     * opens.
     */
    static String encryptForEnrollment(Context context, String token) throws Exception {
        return seal(token, generateKey());
    }

    static String encrypt(Context context, String plaintext) throws Exception {
        Key key = existingKey();
        // Reusing the key keeps tokens sealed earlier readable.
        return seal(plaintext, key == null ? generateKey() : key);
    }

    static String decrypt(Context context, String stored) throws Exception {
        if (!isEncrypted(stored)) throw new IllegalArgumentException("token is not sealed");
        Key key = existingKey();
        // No key is generated here, because a fresh key could never open a value sealed by the old
        // one.
        if (key == null) throw new IllegalStateException("token key is missing");
        ByteBuffer sealed = ByteBuffer.wrap(Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP));
        // At least one byte must follow the IV; a value that decodes to just 12 bytes is rejected.
        if (sealed.remaining() <= IV_BYTES) throw new IllegalArgumentException("sealed token is truncated");
        byte[] iv = new byte[IV_BYTES];
        sealed.get(iv);
        byte[] body = new byte[sealed.remaining()];
        sealed.get(body);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // If the tag does not verify, for example after a new enrollment replaced the key, doFinal
        // throws.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    /** Recognises the stored form; needs no key. */
    static boolean isEncrypted(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    private static String seal(String plaintext, Key key) throws Exception {
        if (plaintext == null || plaintext.isEmpty()) throw new IllegalArgumentException("empty token");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Keystore keys pick their own random IV; it is stored ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // This check runs after doFinal, but it still comes before the IV is stored, because
        // decrypt reads exactly 12 bytes as the IV.
        if (iv == null || iv.length != IV_BYTES) throw new IllegalStateException("unexpected GCM IV");
        // A 5-byte token gives 12 + 5 + 16 = 33 bytes, which becomes 44 Base64 characters after
        // the prefix.
        byte[] sealed = ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
        return PREFIX + Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    private static Key existingKey() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // For this provider, load(null) needs no file or password, but the store must be loaded
        // before it is used.
        store.load(null);
        // This returns null when no key exists yet under the alias.
        return store.getKey(ALIAS, null);
    }

    private static SecretKey generateKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // The key allows both encryption and decryption and is limited to GCM with no padding,
        // matching TRANSFORMATION.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
