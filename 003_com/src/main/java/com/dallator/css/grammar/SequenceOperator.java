package com.dallator.css.grammar;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An ComponentOperator representing the sequence of its sub-operators.
 * 
 */
public class SequenceOperator extends CompositeOperator {

  /**
   * Creates a new SequenceOperator for the specified sub-operators.
   * 
   * @param subOperators
   *          The array of sub-operators of the new SequenceOperator.
   */
  public SequenceOperator(final ComponentOperator... subOperators) {
    super(subOperators);
  }

  /**
   * @see com.dallator.css.grammar.ComponentOperator#match(java.util.List,
   *      int)
   */
  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    return matchFrom(objects, startIndex, 0);
  }

  /**
   * Matches the sub-operators from the given operator index on, starting at
   * the given object index.
   */
  private SortedSet<Integer> matchFrom(final List<Object> objects, final int startIndex, final int operatorIndex) {
    // Depth-first backtracking: each end index of this operator is tried as the start for the next
    // one. The end indices of all complete matches are collected.
    final SortedSet<Integer> indices = operators[operatorIndex].tryMatch(objects, startIndex);
    // Null means this operator failed. The last operator's end indices become the sequence's
    // result.
    if (indices == null || operatorIndex == operators.length - 1) {
      return indices;
    }

    SortedSet<Integer> result = null;
    for (final Integer index : indices) {
      final SortedSet<Integer> subResult = matchFrom(objects, index.intValue(), operatorIndex + 1);
      if (subResult != null) {
        if (result == null) {
          result = new TreeSet<Integer>(subResult);
        } else {
          result.addAll(subResult);
        }
      }
    }
    return result;
  }

  /**
   * @see com.dallator.css.grammar.CompositeOperator#computeSize(com.dallator.css.grammar.ComponentOperator[])
   */
  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    int min = 0;
    int minr = 0;
    int max = 0;
    for (int i = 0; i < subOperators.length; i++) {
      final ComponentOperator subOperator = subOperators[i];
      // An OperatorMatcher counts toward the size only when it is neither first nor last and does
      // not directly follow another OperatorMatcher.
      if (!(subOperator instanceof OperatorMatcher) || (i != 0 && i != subOperators.length - 1 && !(subOperators[i - 1] instanceof OperatorMatcher))) {
        min += subOperator.minSize();
        minr += subOperator.minRequired();
        if (max != -1) {
          final int subMax = subOperator.maxSize();
          // Once any counted sub-operator is unbounded (-1), the sequence stays unbounded.
          max = (subMax == -1) ? -1 : max + subMax;
        }
      }
    }
    return new int[] { min, minr, max };
  }

  /**
   * @see com.dallator.css.grammar.CompositeOperator#separator()
   */
  @Override
  protected String separator() {
    return "";
  }

}
