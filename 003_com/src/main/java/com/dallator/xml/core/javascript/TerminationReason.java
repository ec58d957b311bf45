/*
 * Lists why script processing ended, each reason with a fixed message; JsTerminationException uses
 * that message when it is given none. INITIALIZATION, LAYOUT and STATEMENT_LIMIT are flagged
 * internal, and the other three are not.
 */
package com.dallator.xml.core.javascript;

public enum TerminationReason {
  UNCAUGHT("Uncaught JavaScript exception"),
  TIMEOUT("JavaScript processing timed out"),
  INTERRUPTED("JavaScript was interrupted from outside"),
  INITIALIZATION("Internal error during JavaScript initialization", true),
  LAYOUT("Internal error during layout", true),
  STATEMENT_LIMIT("Maximum number of JavaScript statement executions in the same task has been exceeded", true)
  ;

  private final String message;
  private final boolean internal;
  
  TerminationReason(final String message) {
    this(message, false);
  }
  
  TerminationReason(final String message, final boolean internal) {
    this.message = message;
    this.internal = internal;
  }
  
  String getMessage() {
    return message;
  }

  public boolean isInternal() {
    return internal;
  }
}
