package com.dallator.css.grammar;

import java.util.List;
import java.util.SortedSet;

/**
 * "a || b || c": one or more of the sub-operators, each at most once, in any order.
 */
public class ChoiceMatcher extends CompositeOperator {

  public ChoiceMatcher(final ComponentOperator... subOperators) {
    super(subOperators);
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    final SortedSet<Integer> result = copySet(null);
    collect(objects, startIndex, new boolean[operators.length], result);
    result.remove(startIndex);
    return result.isEmpty() ? null : result;
  }

  /**
   * Adds every end index reachable from the given index with the sub-operators not used yet.
   */
  void collect(final List<Object> objects, final int index, final boolean[] used, final SortedSet<Integer> result) {
    for (int i = 0; i < operators.length; i++) {
      if (!used[i]) {
        final SortedSet<Integer> ends = operators[i].tryMatch(objects, index);
        if (ends != null) {
          used[i] = true;
          for (final Integer end : ends) {
            if (end.intValue() > index) {
              result.add(end);
              collect(objects, end.intValue(), used, result);
            }
          }
          used[i] = false;
        }
      }
    }
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    int min = Integer.MAX_VALUE;
    int minr = Integer.MAX_VALUE;
    int max = 0;
    for (final ComponentOperator subOperator : subOperators) {
      min = Math.min(min, subOperator.minSize());
      minr = Math.min(minr, subOperator.minRequired());
      if (max != -1) {
        max = subOperator.maxSize() == -1 ? -1 : max + subOperator.maxSize();
      }
    }
    return new int[] { min, minr, max };
  }

  @Override
  protected String separator() {
    return "||";
  }
}
