/*
 * Compares floats with a fixed tolerance of 0.01, so smaller differences count as equal; the ratio
 * checks use a separate band from 0.999 to 1.001.
 */
package com.dallator.util;

/**
 * A utility class which helps with floats to compensate precision issues.
 * 
 */
public class FloatTolerance {

  private static final float EPSILON = (float) 1.e-2;

  public static final boolean isLessThan(float a, float b) {
    // Example: isLessThan(1.0f, 1.005f) is false because the gap of 0.005 is below EPSILON, while
    // 1.0 against 1.02 is true.
    return (b - a) >= EPSILON;
  }

  public static final boolean isNotGreaterThan(float a, float b) {
    return (a - b) < EPSILON;
  }

  public static final boolean isGreaterThan(float a, float b) {
    return (a - b) >= EPSILON;
  }

  public static final boolean isNotLessThan(float a, float b) {
    return (b - a) < EPSILON;
  }

  public static final boolean isEqual(float a, float b) {
    return a == b || Math.abs(a - b) < EPSILON;
  }

  public static final boolean isNotEqual(float a, float b) {
    return a != b && Math.abs(a - b) >= EPSILON;
  }

  public static final boolean isNotOne(float x) {
    return (x > 1.001F) || (x < 0.999F);
  }

  /**
   * Zero against non-zero, or opposite signs, always count as different; otherwise 100 against
   * 100.05 gives a ratio of about 0.9995, inside the band, so false.
   */
  public static final boolean isSignificantlyDifferent(float a, float b) {
    if (a == b) {
      return false;
    } else if (a == 0 || b == 0) {
      return true;
    } else if (!(a > 0 == b > 0)) {
      return true;
    } else {
      return isNotOne(a / b);
    }
  }

  public static int roundToInt(float f) {
    // Adding EPSILON pushes values just under a .5 boundary upward, e.g. 2.495 becomes 2.505 and
    // rounds to 3.
    return Math.round(f + EPSILON);
  }

  public static final boolean notEqual(float a, float b) {
    return isNotEqual(a, b);
  }

  public static final boolean lessOrEqual(float a, float b) {
    return isNotGreaterThan(a, b);
  }
}
