package com.dallator.util;

/**
 * Set of methods dealing with float values.
 */
public class FloatUtils {
//  ***************************************************************************
//  Private constants.
//  ***************************************************************************

  /**
   * Epsilon float.
   */
  private static final float EPSILON = 0.01f;
  
  
  
//  ***************************************************************************
//  Public methods.
//  ***************************************************************************

  /** Returns <code>true</code> if the first float is less than the second
   * by at least the epsilon value.
   * @param first The first float value.
   * @param second The second float value.
   * @return <code>true</code> if the first float is significantly less than
   *               the second value; <code>false</code> otherwise. */
  public static final boolean isSignificantlyLess(final float first,
                                                  final float second) {
    // The epsilon is absolute, not relative to the values. For example (1.0, 1.5) gives true and
    // (1.0, 1.005) gives false.
    return second - first >= EPSILON;
  }

  /** Returns <code>true</code> if the first float is not greater than the
   * second by the epsilon value or more.
   * @param first The first float value.
   * @param second The second float value.
   * @return <code>true</code> if the first float is not significantly greater
   *               than the second value; <code>false</code> otherwise. */
  public static final boolean isNotSignificantlyGreater(final float first,
                                                        final float second) {
    // Exact complement of isSignificantlyGreater for non-NaN input.
    return first - second < EPSILON;
  }

  /** Returns <code>true</code> if the first float is greater than the second
   * by at least the epsilon value.
   * @param first The first float value.
   * @param second The second float value.
   * @return <code>true</code> if the first float is significantly greater than
   * the second value; <code>false</code> otherwise. */
  public static final boolean isSignificantlyGreater(final float first,
                                                     final float second) {
    return first - second >= EPSILON;
  }

  /** Returns <code>true</code> if the first float is not less than the
   * second by the epsilon value or more.
   * @param first The first float value.
   * @param second The second float value.
   * @return <code>true</code> if the first float is not significantly less
   * than the second value; <code>false</code> otherwise. */
  public static final boolean isNotSignificantlyLess(final float first,
                                                     final float second) {
    // Exact complement of isSignificantlyLess for non-NaN input.
    return second - first < EPSILON;
  }

  /** Returns <code>true</code> if the two float are equal.
   * The epsilon value is used when comparing: one number may be larger than the other
   * but as long as it is no more larger or smaller by more than the
   * epsilon value, they are considered equal.
   * @param first The first float value.
   * @param second The second float value.
   * @return <code>true</code> if the first float is equal to the second value;
   * <code>false</code> otherwise. */
  public static final boolean isApproximatelyEqual(final float first,
                                                   final float second) {
    // The == test covers equal infinities, whose difference is NaN. A NaN argument is never equal
    // to anything.
    return first == second || Math.abs(first-second) < EPSILON;
  }

  /** Returns <code>true</code> if the value is outside the range 0.999 to 1.001. */
  public static final boolean isFarFromOne(float aFloat)
  {
    // Both limits are exclusive, so exactly 0.999 or 1.001 is not far from one.
    return aFloat > 1.001f || aFloat < 0.999f;
  }

  /** Returns <code>true</code> if the values differ, either in sign, by one of
   * them being zero, or by a ratio that is far from one. */
  public static final boolean isSignificantlyDifferent(float first, float second)
  {
    // The ratio is taken only when both values are non-zero and share a sign, so it never divides
    // by zero. For example 100 and 100.05 are not different, while 1 and 1.01 are.
    return first != second &&
           (first == 0.0f || second == 0.0f || (first>0.0f) != (second>0.0f) || isFarFromOne(first / second));
  }

   /**
   * Rounds a float to the nearest integer tolerantly: the epsilon value is
   * added before rounding, so values slightly below a half due to
   * representation errors are rounded up.
   * @param _float the value.
   * @return the rounded value.
   */
   public static int roundTolerant(float _float) {
    // For example 2.495 becomes 2.505 and rounds to 3, while 2.48 becomes 2.49 and rounds to 2.
    return Math.round(_float + EPSILON);

  }

  public static final boolean isEqual(final float first, final float second) {
    return isApproximatelyEqual(first, second);
  }

  public static final boolean isLessOrEqual(final float first, final float second) {
    return isNotSignificantlyGreater(first, second);
  }

  public static final boolean isGreaterOrEqual(final float first, final float second) {
    return isNotSignificantlyLess(first, second);
  }
}
