package com.dallator.util.json.utils;

/**
 * {@link ConversionException} is a general superclass for all exceptions when
 * marshalling or unmarshalling.
 * 
 */
public abstract class ConversionException extends Exception {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -2665436512773896136L;

  /*
   * Construct
   */

  public ConversionException(String message) {
    // This is abstract so that callers can catch a single type for both directions, while only the
    // concrete subclasses are thrown.
    super(message);
  }

}
