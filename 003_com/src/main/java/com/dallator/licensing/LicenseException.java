package com.dallator.licensing;

/**
 * Thrown when a license key does not reach a valid state.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseException(final String message) {
    super(message);
  }
}
