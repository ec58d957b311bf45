/*
 * Matches its child validators in strict sequence, as plain juxtaposition with an empty operator.
 * matchFrom applies child validatorIndex at startIndex. It then recurses from each of that child's
 * end indices into the next child. A match exists only when every child matches in order, and only
 * the last child's end indices reach the caller.
 */
package com.dallator.css.data.validator;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class CombinatorJuxtaposition extends ComponentCombinator {

  public CombinatorJuxtaposition(
      final CssValidator... validators) {
    super(validators);
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    return matchFrom(values, startIndex, 0);
  }

  /**
   * Returns null as soon as a child fails at a position. Example: child 0 ends at {2,3}, child 1
   * fails from 2 and ends at {4} from 3, so the result is {4}.
   */
  private SortedSet<Integer> matchFrom(
      final List<Object> values,
      final int startIndex,
      final int validatorIndex) {
    final SortedSet<Integer> indices = validators[validatorIndex].match(values, startIndex);
    if (indices == null) {
      return indices;
    }
    if (validatorIndex == validators.length - 1) {
      return indices;
    }
    // Collects the union of end indices from every end index where the rest of the sequence matches.
    SortedSet<Integer> result = null;
    for (final Integer idx : indices) {
      final SortedSet<Integer> additionalIndices = matchFrom(values, idx, validatorIndex + 1);
      if (additionalIndices != null) {
        if (result == null) {
          // The set is created lazily, so null still means that no path through the remaining
          // children survived.
          result = new TreeSet<Integer>();
        }
        result.addAll(additionalIndices);
      }
    }
    return result;
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    int minLength = 0;
    int minNonEmptyLength = 0;
    int maxLength = 0;
    for (int i = 0; i < validators.length; i++) {
      final CssValidator validator = validators[i];
      // literals at the start, at the end or after another literal are not counted
      if (validator instanceof CssLiteralValidator &&
          (i == 0 || i == validators.length - 1 ||
              validators[i - 1] instanceof CssLiteralValidator)) {
        continue;
      }
      // Minimum and non-empty minimum are sums over the counted children. maxLength stays -1 once
      // any counted child is unbounded.
      minLength += validator.getMinLength();
      minNonEmptyLength += validator.getMinNonEmptyLength();
      if (maxLength == -1) {
        continue;
      }
      final int newMax = validator.getMaxLength();
      if (newMax == -1) {
        maxLength = -1;
      } else {
        maxLength += newMax;
      }
    }
    return new int[]{minLength, minNonEmptyLength, maxLength};
  }

  @Override
  protected String getOperator() {
    return "";
  }
}
