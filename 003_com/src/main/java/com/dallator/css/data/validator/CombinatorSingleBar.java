/*
 * Matches exactly one of its child validators at the start index, as the "|" alternative
 * combinator, and merges the end indices of every child that matches. The constructor works out
 * whether all alternatives share one fixed length, which lets findMatches stop at the first
 * success.
 */
package com.dallator.css.data.validator;

import java.util.List;
import java.util.SortedSet;

public class CombinatorSingleBar extends ComponentCombinator {
  private final boolean sameLength;

  public CombinatorSingleBar(
      final CssValidator... validators) {
    super(validators);
    // Negative lengths mean unbounded, so no fixed length is assumed. Otherwise the combined min
    // is the smallest child min and the max the largest child max, so equality means every child
    // spans that same length.
    if (getMinLength() < 0 || getMaxLength() < 0) {
      sameLength = false;
    } else {
      sameLength = getMinLength() == getMaxLength();
    }
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    SortedSet<Integer> nextIndices = null;
    for (int i = 0; i < validators.length; i++) {
      final CssValidator validator = validators[i];
      final SortedSet<Integer> indices = validator.match(values, startIndex);
      if (indices != null) {
        // With one shared length every match ends at the same index, so later children could add
        // nothing new.
        if (sameLength) {
          return indices;
        }
        nextIndices = union(nextIndices, indices);
      }
    }
    return nextIndices;
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    // Exactly one child is used, so the minimum is the smallest child minimum and the maximum the
    // largest child maximum. Any -1 max makes the result -1.
    int minLength = Integer.MAX_VALUE;
    int minNonEmptyLength = Integer.MAX_VALUE;
    int maxLength = 0;
    for (final CssValidator validator : validators) {
      minLength = Math.min(minLength, validator.getMinLength());
      minNonEmptyLength = Math.min(minNonEmptyLength, validator.getMinNonEmptyLength());
      if (maxLength == -1) {
        continue;
      }
      final int newMax = validator.getMaxLength();
      if (newMax == -1) {
        maxLength = -1;
      } else {
        maxLength = Math.max(maxLength, newMax);
      }
    }
    return new int[]{minLength, minNonEmptyLength, maxLength};
  }

  @Override
  protected String getOperator() {
    return "|";
  }
}
