package com.dallator.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The licence check: no key leaves the converter in evaluation mode, a key with a bad signature is refused. */
class LicenseKeyTest {

  private static LicenseKey newKey() {
    return new LicenseKey(0, "Converter", "Converter 11.0", "Converter", LicenseKey.OutputFormat.PDF);
  }

  @Test
  void withoutKeyEvaluationModeApplies() {
    LicenseKey key = newKey();
    assertThrows(LicenseException.class, key::check);
    assertEquals(0, key.getState());
    // usable and allowed: the document is rendered in evaluation mode, with the watermark
    assertTrue(key.isUsable() && key.isAllowed() && key.isEnabled());
    assertFalse(key.isErrorState());
  }

  @Test
  void keyWithBadSignatureIsRefused() {
    LicenseKey key = newKey();
    key.setKey("<license version=\"2\"><licenseserialno>4711</licenseserialno><name>Example Ltd.</name>"
        + "<product>Converter</product><majorversion>11</majorversion><licensetype>Server</licensetype>"
        + "<amount>1</amount><signature>302c02140123456789abcdef0123456789abcdef0123456702140123456789abcdef"
        + "0123456789abcdef01234567</signature></license>");
    LicenseException e = assertThrows(LicenseException.class, key::check);
    assertTrue(e.getMessage().contains("error 100"), e.getMessage());
    assertEquals(1, key.getState());
    assertFalse(key.isUsable());
    assertTrue(key.isErrorState());
  }
}
