package com.sap.kw.basics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts texts with a key derived from a pass phrase: PBKDF2 (HMAC-SHA256, fixed
 * salt) gives an AES key, the text is encrypted with AES/GCM under a random IV, and IV and cipher
 * text are returned as Base64. Decrypting a text that this class did not encrypt does not throw.
 */
public class StringCrypter {

  /** Put before a text that decrypt cannot decrypt; never a digit. */
  private static final String NOT_ENCRYPTED = "?";

  /**
   * With a fixed salt, one pass phrase always gives the same key, so any instance built from it
   * decrypts the others' texts. Changing SALT, ITERATIONS or KEY_BITS makes earlier texts come
   * back behind NOT_ENCRYPTED.
   */
  private static final byte[] SALT = { 0x4b, 0x57, 0x2d, 0x73, 0x61, 0x6c, 0x74, 0x31, 0x5a, 0x0e, 0x7c, 0x33,
      0x1d, 0x60, 0x2a, 0x49 };
  private static final int ITERATIONS = 65536;
  private static final int KEY_BITS = 128;
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  private static final SecureRandom random = new SecureRandom();

  private final SecretKey key;

  public StringCrypter(String passPhrase) {
    try {
      // A null pass phrase throws NullPointerException.
      PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS, KEY_BITS);
      byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      key = new SecretKeySpec(keyBytes, "AES");
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The text encrypted, as Base64. */
  public String encrypt(String plain) {
    try {
      byte[] iv = new byte[IV_BYTES];
      // A fresh IV per call, so the same text encrypts differently each time. GCM needs an IV that
      // never repeats under one key.
      random.nextBytes(iv);
      // A new Cipher per call because a Cipher holds state; the SecureRandom may be shared.
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // The IV comes first, then the cipher text with its 16-byte tag. For example, "abc" gives 12
      // + 3 + 16 = 31 bytes, which is 44 Base64 characters.
      byte[] result = new byte[IV_BYTES + encrypted.length];
      System.arraycopy(iv, 0, result, 0, IV_BYTES);
      System.arraycopy(encrypted, 0, result, IV_BYTES, encrypted.length);
      return Base64.getEncoder().encodeToString(result);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The plain text of a text made by encrypt. A text that was not made by encrypt with this pass
   * phrase is returned behind NOT_ENCRYPTED, so that it never starts with two digits.
   */
  public String decrypt(String encrypted) {
    try {
      byte[] bytes = Base64.getDecoder().decode(encrypted);
      // Fewer than 28 bytes (IV plus tag) cannot have come from encrypt.
      if (bytes.length < IV_BYTES + TAG_BITS / 8) {
        return NOT_ENCRYPTED + encrypted;
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
      return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return NOT_ENCRYPTED + encrypted;
    } catch (GeneralSecurityException ex) {
      return NOT_ENCRYPTED + encrypted;
    }
  }
}
