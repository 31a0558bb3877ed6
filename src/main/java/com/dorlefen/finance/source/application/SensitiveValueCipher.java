/*
 * Encrypts and decrypts field values held as JSON nodes. The key is decoded once in the
 * constructor from finance.crypto.field-key, with the second argument to FieldEncryptionKey.decode
 * true under every profile except local. encrypt writes the node as JSON bytes, seals them with
 * that key and returns a text node; decrypt reverses each step and returns the parsed node.
 */
package com.dorlefen.finance.source.application;

import com.dorlefen.finance.shared.security.FieldEncryptionKey;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Values of SENSITIVE and RESTRICTED template fields are stored as one text value: the prefix
 * "enc:v1:" and the Base64 of the field-key ciphertext of the value's JSON text. decrypt gives
 * back any value without that prefix unchanged.
 */
@Component
public class SensitiveValueCipher {

    private static final String PREFIX = "enc:v1:";

    private final byte[] key;
    private final ObjectMapper objectMapper;

    public SensitiveValueCipher(@Value("${finance.crypto.field-key:}") String fieldKey, Environment environment,
                                ObjectMapper objectMapper) {
        // The key is decoded at startup, so a key FieldEncryptionKey cannot decode stops the bean
        // from being created.
        this.key = FieldEncryptionKey.decode(fieldKey, !environment.matchesProfiles("local"));
        this.objectMapper = objectMapper;
    }

    public JsonNode encrypt(JsonNode plain) {
        try {
            // The whole node is sealed as JSON, so a number, object or array comes back as the
            // same kind of node.
            byte[] sealed = FieldEncryptionKey.seal(key, objectMapper.writeValueAsBytes(plain));
            return TextNode.valueOf(PREFIX + Base64.getEncoder().encodeToString(sealed));
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("sensitive value encryption failed", exception);
        }
    }

    public JsonNode decrypt(JsonNode stored) {
        // Null, non-text and unprefixed text nodes are returned unchanged, so plain values pass
        // through decrypt.
        if (stored == null || !stored.isTextual() || !stored.asText().startsWith(PREFIX)) {
            return stored;
        }
        // A malformed Base64 part throws IllegalArgumentException here, before and outside the try
        // below.
        byte[] sealed = Base64.getDecoder().decode(stored.asText().substring(PREFIX.length()));
        try {
            // Only an IOException from reading the JSON is wrapped as IllegalStateException.
            return objectMapper.readTree(FieldEncryptionKey.open(key, sealed));
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("sensitive value decryption failed", exception);
        }
    }
}
