package com.dorlefen.finance.shared.security;

import java.util.Base64;

public final class FieldEncryptionKey {

    public static final String LOCAL_DEVELOPMENT_DEFAULT =
            "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=";

    private FieldEncryptionKey() {
    }

    /**
     * Null or blank is rejected, and surrounding whitespace is trimmed. The standard Base64
     * alphabet is required, and the result must be exactly 32 bytes. Every failure is raised as
     * IllegalStateException.
     */
    public static byte[] decode(String encodedKey, boolean rejectKnownDefault) {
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
