/*
 * Matches a child validator repeated between getMin and getMax times, as the CSS multipliers,
 * optionally with a separator between repetitions. Each fixed-bound nested subclass supplies its
 * bounds and separator. create picks the subclass from the requested min, max and separator.
 * findMatches starts a depth-first search through matchRepeats, which adds to one shared sorted
 * set every end index reached after at least min repetitions.
 */
package com.dallator.css.data.validator;

import java.util.List;
import java.util.SortedSet;

abstract class ComponentMultiplier extends CssValidator {
  private final CssValidator validator;

  public ComponentMultiplier(
      final CssValidator validator) {
    super(validator);
    this.validator = validator;
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    // One accumulator shared by every recursive matchRepeats call, so ends from all repetition
    // counts land in the same set.
    final SortedSet<Integer> nextIndices = newSortedSet((SortedSet<Integer>) null);
    matchRepeats(values, startIndex, 0, nextIndices);
    // Zero repetitions is valid when min is 0, so the start index itself is an end. This also
    // keeps the result non-null even when the child never matches.
    if (getMin() == 0) {
      nextIndices.add(startIndex);
    }
    return nextIndices.isEmpty() ? null : nextIndices;
  }

  /**
   * Records end indices while recursing; count is the number of repetitions matched before index.
   * The search stops at the end of values, when the separator or child fails, or once count
   * reaches max. Example with min 1, max 2 and each repetition taking one value from 0: repetition
   * 1 ends at 1 and is added, repetition 2 ends at 2 and is added, and no third is tried, giving
   * {1,2}.
   */
  protected void matchRepeats(
      final List<Object> values,
      int index,
      final int count,
      final SortedSet<Integer> nextIndices) {
    // No value is left for another repetition to start on.
    if (index >= values.size()) {
      return;
    }
    // The separator is required only between repetitions, never before the first. Only its
    // smallest end index is followed.
    if (getSeparator() != null && count > 0) {
      final SortedSet<Integer> sepIndices = getSeparator().match(values, index);
      if (sepIndices == null) {
        return;
      }
      index = sepIndices.first();
    }
    final SortedSet<Integer> indices = validator.match(values, index);
    if (indices == null) {
      return;
    }
    final int newCount = count + 1;
    // Ends reached with fewer than min repetitions are not results, but the search still continues
    // through them.
    if (newCount >= getMin()) {
      nextIndices.addAll(indices);
    }
    // The unbounded subclasses return Integer.MAX_VALUE, so this stays true and recursion ends
    // only by running out of values or by a failed match.
    if (newCount < getMax()) {
      for (final Integer idx : indices) {
        matchRepeats(values, idx, newCount, nextIndices);
      }
    }
  }

  @Override
  public void determineValueTraits(
      final PropertyValueTraits propertyValueTraits) {
    validator.determineValueTraits(propertyValueTraits);
  }

  public String toString() {
    return "Multiplier('" + getSeparator() + "'," + getMin() + "," + getMax() + ")[" + validator + "]";
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    final CssValidator validator = validators[0];
    final int[] values = new int[3];
    // The minimum is min copies of the child plus min - 1 separators. Example: child minimum 1,
    // comma minimum 1 and min 2 give 2 + 1 = 3.
    values[0] = validator.getMinLength() * getMin();
    if (getSeparator() != null) {
      values[0] += getSeparator().getMinLength() * (getMin() - 1);
    }
    // With min 0, the shortest non-empty match is one repetition, so the child's non-empty minimum
    // is used. For other min values this slot keeps the array default of 0.
    if (getMin() == 0) {
      values[1] = validator.getMinNonEmptyLength();
    }
    // An Integer.MAX_VALUE max is reported as -1. Otherwise the maximum is max copies plus max - 1
    // separators; e.g. child max 1 and max 4 with no separator give 4.
    if (getMax() == Integer.MAX_VALUE) {
      values[2] = -1;
    } else {
      values[2] = validator.getMaxLength() * getMax();
      if (getSeparator() != null) {
        values[2] += getSeparator().getMaxLength() * (getMax() - 1);
      }
    }
    return values;
  }

  protected abstract int getMin();

  protected abstract int getMax();

  protected abstract CssValidator getSeparator();

  /**
   * Overload for multipliers without a separator.
   */
  static ComponentMultiplier create(final CssValidator validator, final int min, final int max) {
    return create(validator, min, max, null);
  }

  /**
   * Example keys: min 1 and max 5 give 15, and min 0 with max Integer.MAX_VALUE gives 0 * 10 + 9 =
   * 9. Any pair without a case, such as min 2 and max 4 (key 24), reaches the thrown Error.
   */
  static ComponentMultiplier create(final CssValidator validator, final int min, final int max,
      final CssValidator separator) {
    // key: min * 10 + max, where a max of 9 or more stands for unbounded
    if (separator == null) {
      switch (min * 10 + Math.min(9, max)) {
        case 1:
          return new ComponentMultiplier_0_1(validator);
        case 2:
          return new ComponentMultiplier_0_2(validator);
        case 3:
          return new ComponentMultiplier_0_3(validator);
        case 4:
          return new ComponentMultiplier_0_4(validator);
        case 9:
          return new ComponentMultiplier_0_(validator);
        case 12:
          return new ComponentMultiplier_1_2(validator);
        case 13:
          return new ComponentMultiplier_1_3(validator);
        case 14:
          return new ComponentMultiplier_1_4(validator);
        case 15:
          return new ComponentMultiplier_1_5(validator);
        case 19:
          return new ComponentMultiplier_1_(validator);
        case 22:
          return new ComponentMultiplier_2_2(validator);
        case 23:
          return new ComponentMultiplier_2_3(validator);
        case 33:
          return new ComponentMultiplier_3_3(validator);
        case 34:
          return new ComponentMultiplier_3_4(validator);
        case 44:
          return new ComponentMultiplier_4_4(validator);
        case 45:
          return new ComponentMultiplier_4_5(validator);
        case 55:
          return new ComponentMultiplier_5_5(validator);
        case 56:
          return new ComponentMultiplier_5_6(validator);
        case 66:
          return new ComponentMultiplier_6_6(validator);
      }
    } else if (separator == InitializerConstants.LITERAL_COMMA) {
      switch (min * 10 + Math.min(9, max)) {
        case 9:
          return new ComponentMultiplier_0__C(validator);
        case 19:
          return new ComponentMultiplier_1__C(validator);
      }
    }
    throw new Error(
        "Missing ComponentMultiplier sub-class: " + min + ", " + max + ", " + separator + " (" + validator + ")");
  }

  /**
   * Zero or more repetitions, no separator; create returns it for key 9.
   */
  public static final class ComponentMultiplier_0_ extends ComponentMultiplier {
    public ComponentMultiplier_0_(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Zero or more repetitions with the comma literal between them; key 9 with the comma separator.
   */
  public static final class ComponentMultiplier_0__C extends ComponentMultiplier {
    public ComponentMultiplier_0__C(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return InitializerConstants.LITERAL_COMMA;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * One or more repetitions, no separator; key 19.
   */
  public static final class ComponentMultiplier_1_ extends ComponentMultiplier {
    public ComponentMultiplier_1_(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * One or more comma-separated repetitions; key 19 with the comma separator.
   */
  public static final class ComponentMultiplier_1__C extends ComponentMultiplier {
    public ComponentMultiplier_1__C(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return InitializerConstants.LITERAL_COMMA;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * One or two repetitions, no separator; key 12.
   */
  public static final class ComponentMultiplier_1_2 extends ComponentMultiplier {
    public ComponentMultiplier_1_2(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return 2;
    }
  }

  /**
   * One to three repetitions, no separator; key 13.
   */
  public static final class ComponentMultiplier_1_3 extends ComponentMultiplier {
    public ComponentMultiplier_1_3(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return 3;
    }
  };

  /**
   * One to four repetitions, no separator; key 14.
   */
  public static final class ComponentMultiplier_1_4 extends ComponentMultiplier {
    public ComponentMultiplier_1_4(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return 4;
    }
  };

  /**
   * One to five repetitions, no separator; key 15.
   */
  public static final class ComponentMultiplier_1_5 extends ComponentMultiplier {
    public ComponentMultiplier_1_5(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 1;
    }

    protected final int getMax() {
      return 5;
    }
  };

  /**
   * Optional single occurrence, no separator; key 0 * 10 + 1 = 1. The start index is always an
   * end.
   */
  public static final class ComponentMultiplier_0_1 extends ComponentMultiplier {
    public ComponentMultiplier_0_1(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return 1;
    }
  }

  /**
   * Up to two repetitions, no separator; key 2.
   */
  public static final class ComponentMultiplier_0_2 extends ComponentMultiplier {
    public ComponentMultiplier_0_2(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return 2;
    }
  }

  /**
   * Up to three repetitions, no separator; key 3.
   */
  public static final class ComponentMultiplier_0_3 extends ComponentMultiplier {
    public ComponentMultiplier_0_3(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return 3;
    }
  }

  /**
   * Up to four repetitions, no separator; key 4.
   */
  public static final class ComponentMultiplier_0_4 extends ComponentMultiplier {
    public ComponentMultiplier_0_4(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 0;
    }

    protected final int getMax() {
      return 4;
    }
  }

  /**
   * Exactly two repetitions; min equals max, so only ends after the second repetition count. Key
   * 22.
   */
  public static final class ComponentMultiplier_2_2 extends ComponentMultiplier {
    public ComponentMultiplier_2_2(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 2;
    }

    protected final int getMax() {
      return 2;
    }
  }

  /**
   * Exactly three repetitions, no separator; key 33.
   */
  public static final class ComponentMultiplier_3_3 extends ComponentMultiplier {
    public ComponentMultiplier_3_3(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 3;
    }

    protected final int getMax() {
      return 3;
    }
  }

  /**
   * Exactly four repetitions, no separator; key 44.
   */
  public static final class ComponentMultiplier_4_4 extends ComponentMultiplier {
    public ComponentMultiplier_4_4(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 4;
    }

    protected final int getMax() {
      return 4;
    }
  }

  /**
   * Exactly five repetitions, no separator; key 55.
   */
  public static final class ComponentMultiplier_5_5 extends ComponentMultiplier {
    public ComponentMultiplier_5_5(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 5;
    }

    protected final int getMax() {
      return 5;
    }
  }

  /**
   * Exactly six repetitions, no separator; key 66.
   */
  public static final class ComponentMultiplier_6_6 extends ComponentMultiplier {
    public ComponentMultiplier_6_6(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 6;
    }

    protected final int getMax() {
      return 6;
    }
  }

  /**
   * Two or three repetitions, no separator; key 23.
   */
  public static final class ComponentMultiplier_2_3 extends ComponentMultiplier {
    public ComponentMultiplier_2_3(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 2;
    }

    protected final int getMax() {
      return 3;
    }
  }

  /**
   * Three or four repetitions, no separator; key 34.
   */
  public static final class ComponentMultiplier_3_4 extends ComponentMultiplier {
    public ComponentMultiplier_3_4(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 3;
    }

    protected final int getMax() {
      return 4;
    }
  }

  /**
   * Four or five repetitions, no separator; key 45.
   */
  public static final class ComponentMultiplier_4_5 extends ComponentMultiplier {
    public ComponentMultiplier_4_5(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 4;
    }

    protected final int getMax() {
      return 5;
    }
  }

  /**
   * Five or six repetitions, no separator; key 56.
   */
  public static final class ComponentMultiplier_5_6 extends ComponentMultiplier {
    public ComponentMultiplier_5_6(final CssValidator validator) {
      super(validator);
    }

    protected final CssValidator getSeparator() {
      return null;
    }

    protected final int getMin() {
      return 5;
    }

    protected final int getMax() {
      return 6;
    }
  }
}
