/*
 * Runtime exception carrying the TerminationReason that ended script processing; when no message
 * is passed, the reason's own text becomes the exception message.
 */
package com.dallator.xml.core.javascript;

public class JsTerminationException extends RuntimeException {

  private static final long serialVersionUID = -1763823392222840438L;

  private final TerminationReason reason;
  
  public JsTerminationException(final TerminationReason reason) {
    this(reason, null);
  }
  
  public JsTerminationException(final TerminationReason reason, final String msg) {
    super(msg != null ? msg : reason.getMessage());
    this.reason = reason;
  }

  public TerminationReason getReason() {
    return reason;
  }
  
}
