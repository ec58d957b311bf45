/*
 * Matches every child validator exactly once, in any order, as the "&&" combinator, and returns
 * the set of end indices reached after all children have matched. matchAllInAnyOrder tries the
 * possible orders depth-first and shares one mutable skip set across the whole recursion. Each
 * call must therefore undo its own add before it tries the next child.
 */
package com.dallator.css.data.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class CombinatorDoubleAmpersand extends ComponentCombinator {

  public CombinatorDoubleAmpersand(
      final CssValidator... validators) {
    super(validators);
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    return matchAllInAnyOrder(values, startIndex, new HashSet<CssValidator>());
  }

  /**
   * Returns null when no order completes. When a path reaches the last missing child, that child's
   * end indices are returned directly. With children A and B, both A then B and B then A are
   * tried, and their end sets are merged by union.
   */
  protected SortedSet<Integer> matchAllInAnyOrder(
      final List<Object> values,
      final int index,
      final Set<CssValidator> skip) {
    SortedSet<Integer> nextIndices = null;
    for (final CssValidator validator : validators) {
      if (!skip.contains(validator)) {
        final SortedSet<Integer> indices = validator.match(values, index);
        if (indices != null) {
          // this was the last component still missing
          if (skip.size() == validators.length - 1) {
            return indices;
          }
          // Marks the child as used for the deeper calls only; the remove after the loop restores
          // skip for the sibling choices at this level.
          skip.add(validator);
          for (final Integer idx : indices) {
            nextIndices = union(nextIndices, matchAllInAnyOrder(values, idx, skip));
          }
          skip.remove(validator);
        }
      }
    }
    return nextIndices;
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    // The minimums add up because every child must appear. The non-empty minimum is the smallest
    // one among the children. A -1 max from any child makes the whole max -1, and the maxLength !=
    // -1 check keeps it there.
    int minLength = 0;
    int minNonEmptyLength = Integer.MAX_VALUE;
    int maxLength = 0;
    for (int i = 0; i < validators.length; i++) {
      final CssValidator validator = validators[i];
      minLength += validator.getMinLength();
      minNonEmptyLength = Math.min(minNonEmptyLength, validator.getMinNonEmptyLength());
      if (maxLength != -1) {
        final int newMax = validator.getMaxLength();
        if (newMax == -1) {
          maxLength = -1;
        } else {
          maxLength += newMax;
        }
      }
    }
    return new int[]{minLength, minNonEmptyLength, maxLength};
  }

  @Override
  protected String getOperator() {
    return "&&";
  }

}
