package com.dallator.css.grammar;

import java.util.List;
import java.util.SortedSet;

/**
 * "a &amp;&amp; b": all sub-operators, in any order.
 */
public class UnorderedMatcher extends CompositeOperator {

  public UnorderedMatcher(final ComponentOperator... subOperators) {
    super(subOperators);
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    final SortedSet<Integer> result = copySet(null);
    collect(objects, startIndex, new boolean[operators.length], 0, result);
    return result.isEmpty() ? null : result;
  }

  private void collect(final List<Object> objects, final int index, final boolean[] used, final int count, final SortedSet<Integer> result) {
    if (count == operators.length) {
      result.add(index);
      return;
    }
    for (int i = 0; i < operators.length; i++) {
      if (!used[i]) {
        final SortedSet<Integer> ends = operators[i].tryMatch(objects, index);
        if (ends != null) {
          used[i] = true;
          for (final Integer end : ends) {
            collect(objects, end.intValue(), used, count + 1, result);
          }
          used[i] = false;
        }
      }
    }
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    int min = 0;
    int minr = 0;
    int max = 0;
    for (final ComponentOperator subOperator : subOperators) {
      min += subOperator.minSize();
      minr += subOperator.minRequired();
      if (max != -1) {
        max = subOperator.maxSize() == -1 ? -1 : max + subOperator.maxSize();
      }
    }
    return new int[] { min, minr, max };
  }

  @Override
  protected String separator() {
    return "&&";
  }
}
