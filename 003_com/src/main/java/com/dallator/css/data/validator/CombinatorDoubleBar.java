/*
 * Matches one or more child validators in any order, each at most once, as the "||" combinator.
 * Like "&&", it searches depth-first with a shared skip set. Every partial path counts here, so
 * end indices are collected after each child that succeeds rather than only when all children are
 * used.
 */
package com.dallator.css.data.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class CombinatorDoubleBar extends ComponentCombinator {

  public CombinatorDoubleBar(
      final CssValidator... validators) {
    super(validators);
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    return matchAnyInAnyOrder(values, startIndex, new HashSet<CssValidator>());
  }

  /**
   * Returns null if no child matches at index. Take children A and B, where A ends at 2 and B then
   * ends at 3. The result holds 2 from A alone and 3 from A followed by B, plus whatever starting
   * with B yields.
   */
  protected SortedSet<Integer> matchAnyInAnyOrder(
      final List<Object> values,
      final int index,
      final Set<CssValidator> skip) {
    SortedSet<Integer> nextIndices = null;
    for (final CssValidator validator : validators) {
      if (!skip.contains(validator)) {
        final SortedSet<Integer> indices = validator.match(values, index);
        if (indices != null) {
          // Adding here, before recursing, is what lets a subset of the children count as a full
          // match.
          nextIndices = union(nextIndices, indices);
          skip.add(validator);
          // All components used: nothing left to try on this path, so this validator is released
          // from skip before returning.
          if (skip.size() == validators.length) {
            skip.remove(validator);
            return indices;
          }
          for (final Integer idx : indices) {
            nextIndices = union(nextIndices, matchAnyInAnyOrder(values, idx, skip));
          }
          skip.remove(validator);
        }
      }
    }
    return nextIndices;
  }

  @Override
  protected String getOperator() {
    return "||";
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    // The minimum is the smallest child minimum, since one child is enough. The maximum sums the
    // children and becomes -1 once any child is unbounded; the maxLength < 0 check then keeps it
    // at -1.
    int minLength = Integer.MAX_VALUE;
    int minNonEmptyLength = Integer.MAX_VALUE;
    int maxLength = 0;
    for (final CssValidator validator : validators) {
      minLength = Math.min(minLength, validator.getMinLength());
      minNonEmptyLength = Math.min(minNonEmptyLength, validator.getMinNonEmptyLength());
      if (maxLength < 0) {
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
}
