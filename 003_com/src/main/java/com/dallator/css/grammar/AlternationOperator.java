package com.dallator.css.grammar;

import java.util.List;
import java.util.SortedSet;

/**
 * An ComponentOperator representing the choice of its sub-operators.
 * 
 */
public class AlternationOperator extends CompositeOperator {

  /**
   * True iff the min and max size of this expression are equal and valid,
   * i.e. >=0.
   */
  private final boolean exact;

  /**
   * Creates a new AlternationOperator for the specified sub-operators.
   * 
   * @param subOperators
   *          The array of sub-operators of the new AlternationOperator.
   */
  public AlternationOperator(final ComponentOperator... subOperators) {
    super(subOperators);
    // Exact only when both sizes are known; a max of -1 means unbounded.
    if (minSize() >= 0 && maxSize() >= 0) {
      exact = (minSize() == maxSize());
    } else {
      exact = false;
    }
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    SortedSet<Integer> result = null;
    for (int i = 0; i < operators.length; i++) {
      final SortedSet<Integer> indices = operators[i].tryMatch(objects, startIndex);
      if (indices != null) {
        // With a fixed size, every alternative that matches ends at the same index, so the first
        // match is enough. Otherwise the end indices of all alternatives are merged so that an
        // enclosing operator can try each one.
        if (exact) {
          return indices;
        }
        result = union(result, indices);
      }
    }
    return result;
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    // min and minr are the smallest over all alternatives. max is the largest, and once any
    // alternative is unbounded (-1) it stays -1.
    int min = Integer.MAX_VALUE;
    int minr = Integer.MAX_VALUE;
    int max = 0;
    for (final ComponentOperator subOperator : subOperators) {
      min = Math.min(min, subOperator.minSize());
      minr = Math.min(minr, subOperator.minRequired());
      if (max != -1) {
        final int subMax = subOperator.maxSize();
        max = (subMax == -1) ? -1 : Math.max(max, subMax);
      }
    }
    return new int[] { min, minr, max };
  }

  @Override
  protected String separator() {
    return "|";
  }

}
