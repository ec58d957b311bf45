package com.dallator.util.exceptions;

/**
 * 
 * LongBreak is an exception that can be used when short circuiting a
 * long-running operation is required because further processing can be avoided.
 * It records neither a message nor a stack trace.
 * 
 */
public abstract class LongBreak extends RuntimeException {

  public LongBreak() {
    // With suppression and a writable stack trace both disabled, creating and throwing this
    // exception is cheap.
    super(null, null, false, false);
  }
}
