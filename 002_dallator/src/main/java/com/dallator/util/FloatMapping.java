package com.dallator.util;

/**
 * A bidirectional mapping of float numbers.
 */
public interface FloatMapping {
  /**
   * invert is expected to reverse apply.
   */
  public float apply(float x);
  public float invert(float x);
}
