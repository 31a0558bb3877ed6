package com.dorlefen.finance.masterdata.application;

import com.dorlefen.finance.shared.security.FieldEncryptionKey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Normalizer;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Bank account numbers are stored encrypted with the field key, found again by a keyed hash of
 * the normalized number, and shown masked. Spaces and hyphens are dropped and letters upper-cased
 * before any of the three, so "6222 0212-3456" and "622202123456" are the same account, as are
 * "gb29 nwbk" and "GB29NWBK".
 */
@Component
public class BankAccountProtector {

    private final byte[] key;

    public BankAccountProtector(@Value("${finance.crypto.field-key:}") String fieldKey, Environment environment) {
        this.key = FieldEncryptionKey.decode(fieldKey, !environment.matchesProfiles("local"));
    }

    public ProtectedAccount protect(String accountNo) {
        String normalized = Normalizer.normalize(accountNo == null ? "" : accountNo, Normalizer.Form.NFKC)
                .replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (!normalized.matches("[0-9A-Za-z]{6,34}")) {
            throw new IllegalArgumentException("银行账号必须为 6 到 34 位数字或字母");
        }
        byte[] plain = normalized.getBytes(StandardCharsets.UTF_8);
        return new ProtectedAccount(FieldEncryptionKey.seal(key, plain), hash(plain),
                "****" + normalized.substring(normalized.length() - 4));
    }

    private String hash(byte[] plain) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(plain));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("account hash failed", exception);
        }
    }

    public record ProtectedAccount(byte[] ciphertext, String hash, String masked) {
    }
}
