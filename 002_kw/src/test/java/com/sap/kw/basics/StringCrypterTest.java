package com.sap.kw.basics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ApplConfig stores passwords with StringCrypter and reads a decrypted text that does not start
 * with two digits as a password that was stored in plain text.
 */
public class StringCrypterTest {

  /**
   * Decrypting with another phrase must not give back the plain text.
   */
  private final StringCrypter crypter = new StringCrypter("test phrase");

  @Test
  public void decryptReversesEncrypt() {
    // It starts with two digits, like a stored password, so the round trip has to keep them.
    String plain = "05abcde*";
    String encrypted = crypter.encrypt(plain);
    assertFalse(encrypted.contains("abcde"));
    assertTrue(encrypted.matches("[A-Za-z0-9+/=]+"));
    assertEquals(plain, crypter.decrypt(encrypted));
    assertFalse(plain.equals(new StringCrypter("other phrase").decrypt(encrypted)));
  }

  @Test
  public void plainTextPassesDecrypt() {
    String[] plainTexts = { "secret", "12345678", "x", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" };
    for (int i = 0; i < plainTexts.length; i++) {
      // Text that was never encrypted, including valid Base64 like the run of A's, must not throw.
      // It also must not decrypt to text starting with two digits, or ApplConfig would take it for
      // an encrypted password.
      String result = crypter.decrypt(plainTexts[i]);
      assertTrue(plainTexts[i] + " gave " + result, result.length() >= 2 && !result.substring(0, 2).matches("\\d\\d"));
    }
  }
}
