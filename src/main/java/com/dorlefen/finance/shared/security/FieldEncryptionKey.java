/*
 * Encrypts and decrypts single field values with AES-GCM and checks the configured key. decode
 * turns the Base64 configuration value into the 32-byte key that seal and open take. seal writes
 * the nonce in front of its output and open reads it back from the same position, so the two must
 * keep the same layout.
 */
package com.dorlefen.finance.shared.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FieldEncryptionKey {

    /**
     * decode compares this against the trimmed configured value when rejectKnownDefault is set.
     */
    public static final String LOCAL_DEVELOPMENT_DEFAULT =
            "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=";

    private static final int NONCE_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private FieldEncryptionKey() {
    }

    /**
     * AES-256-GCM with a random 12-byte nonce, returned in front of the ciphertext and tag.
     */
    public static byte[] seal(byte[] key, byte[] plain) {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        try {
            // A new Cipher is made on each call, so no cipher state is shared between callers. The
            // output is nonce, ciphertext and a 16-byte tag: a 5-byte value seals to 12 + 5 + 16 =
            // 33 bytes.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(plain);
            byte[] result = new byte[NONCE_BYTES + sealed.length];
            System.arraycopy(nonce, 0, result, 0, NONCE_BYTES);
            System.arraycopy(sealed, 0, result, NONCE_BYTES, sealed.length);
            return result;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("field encryption failed", exception);
        }
    }

    /**
     * The inverse of seal; a changed or foreign value fails its tag check.
     */
    public static byte[] open(byte[] key, byte[] sealed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read from the first 12 bytes and the rest is ciphertext plus tag, so
            // the input must be at least that long.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, sealed, 0, NONCE_BYTES));
            return cipher.doFinal(sealed, NONCE_BYTES, sealed.length - NONCE_BYTES);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("field decryption failed", exception);
        }
    }

    public static byte[] decode(String encodedKey, boolean rejectKnownDefault) {
        // Null and blank values are rejected alike. The default is checked before decoding, as an
        // exact match on the trimmed text. A length of 32 decoded bytes is the AES-256 key size.
        String value = encodedKey == null ? "" : encodedKey.trim();
        if (value.isEmpty()) {
            throw new IllegalStateException("finance.crypto.field-key must be injected");
        }
        if (rejectKnownDefault && LOCAL_DEVELOPMENT_DEFAULT.equals(value)) {
            throw new IllegalStateException(
                    "finance.crypto.field-key must not use the local development default");
        }
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "finance.crypto.field-key must be a Base64 encoded 256-bit key", exception);
        }
        if (decoded.length != 32) {
            throw new IllegalStateException(
                    "finance.crypto.field-key must be a Base64 encoded 256-bit key");
        }
        return decoded;
    }
}
