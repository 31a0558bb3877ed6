package com.dorlefen.finance.shared.id;

import java.security.SecureRandom;

import org.springframework.stereotype.Component;

/**
 * Public ids in ULID text form: 26 upper-case Crockford base-32 characters, 48 bits of
 * milliseconds followed by 80 random bits.
 */
@Component
public class UlidGenerator {

  private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

  private final SecureRandom random = new SecureRandom();

  public String next() {
    char[] text = new char[26];
    long time = System.currentTimeMillis();
    for (int index = 9; index >= 0; index--) {
      text[index] = ALPHABET[(int) (time & 31)];
      time >>>= 5;
    }
    for (int index = 10; index < 26; index++) {
      text[index] = ALPHABET[random.nextInt(32)];
    }
    return new String(text);
  }
}
