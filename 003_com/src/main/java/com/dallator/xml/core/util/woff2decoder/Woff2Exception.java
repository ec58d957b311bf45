/*
 * Checked exception the WOFF2 decoder throws for malformed or unsupported input, optionally
 * wrapping a cause.
 */
package com.dallator.xml.core.util.woff2decoder;

public class Woff2Exception extends Exception {

  public Woff2Exception(String message) {
    super(message);
  }

  public Woff2Exception(String message, Throwable cause) {
    super(message, cause);
  }

}
