package com.dallator.license;

import com.dallator.licensing.LicenseException;

/**
 * Thrown when a license key does not reach a valid state.
 */
public class LicenseException2 extends LicenseException {

  private static final long serialVersionUID = 1L;

  public LicenseException2(final String message) {
    super(message);
  }
}
