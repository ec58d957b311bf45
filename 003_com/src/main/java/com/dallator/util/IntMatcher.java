/*
 * Integer predicates: a single test method plus shared stateless instances for common checks on
 * sign, exact values and ranges. EqualMatcher and RangeMatcher keep their bounds in final fields
 * and expose them through getters, so callers can inspect which value or range a matcher checks.
 */
package com.dallator.util;

public interface IntMatcher
{
  boolean test(int value);

  final static IntMatcher NEVER = new NeverMatcher();
  final static IntMatcher POSITIVE = new PositiveMatcher();
  final static IntMatcher NON_NEGATIVE = new NonNegativeMatcher();
  final static IntMatcher NEGATIVE = new NegativeMatcher();
  final static IntMatcher NON_POSITIVE = new NonPositiveMatcher();
  final static IntMatcher ZERO = new EqualMatcher(0);
  final static IntMatcher ONE = new EqualMatcher(1);
  final static IntMatcher TWO = new EqualMatcher(2);
  /**
   * An upper bound of Integer.MAX_VALUE makes this match every value from 2 upward.
   */
  final static IntMatcher AT_LEAST_TWO = new RangeMatcher(2, Integer.MAX_VALUE);

  /**
   * Rejects every value, for callers that need a matcher that never matches.
   */
  final static class NeverMatcher implements IntMatcher
  {
    @Override
    public boolean test(int value)
    {
      return false;
    }
  }

  final static class PositiveMatcher implements IntMatcher
  {
    @Override
    public boolean test(int value)
    {
      return value > 0;
    }
  }

  final static class NonNegativeMatcher implements IntMatcher
  {
    @Override
    public boolean test(int value)
    {
      return value >= 0;
    }
  }

  final static class NegativeMatcher implements IntMatcher
  {
    @Override
    public boolean test(int value)
    {
      return value < 0;
    }
  }

  final static class NonPositiveMatcher implements IntMatcher
  {
    @Override
    public boolean test(int value)
    {
      return value <= 0;
    }
  }

  final static class EqualMatcher implements IntMatcher
  {
    private final int value;

    public EqualMatcher(int value)
    {
      this.value = value;
    }

    @Override
    public boolean test(int value)
    {
      // The parameter shadows the field, so this.value is needed to reach the stored value.
      return value == this.value;
    }

    /**
     * Gets the {@link #value}.
     *
     * @return the value.
     */
    public int getValue()
    {
      return value;
    }
  }

  final static class RangeMatcher implements IntMatcher
  {
    private final int min;
    private final int max;

    public RangeMatcher(int min, int max)
    {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean test(int value)
    {
      // Both ends are inclusive, e.g. RangeMatcher(2, 4) accepts 2, 3 and 4; if min is greater
      // than max, no value matches.
      return value >= min && value <= max;
    }

    /**
     * Gets the {@link #min}.
     *
     * @return the min.
     */
    public int getMin()
    {
      return min;
    }

    /**
     * Gets the {@link #max}.
     *
     * @return the max.
     */
    public int getMax()
    {
      return max;
    }
  }
}
