package com.dallator.css.grammar;

import java.util.EnumSet;

/**
 * An operator made of sub-operators (sequence, alternation, choice, unordered).
 */
public abstract class CompositeOperator extends ComponentOperator {

  protected final ComponentOperator[] operators;

  protected CompositeOperator(final ComponentOperator... subOperators) {
    super(subOperators);
    this.operators = subOperators;
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
    for (final ComponentOperator operator : operators) {
      operator.addFlags(valueKinds);
    }
  }

  /**
   * The separator of the sub-operators in the grammar notation.
   */
  protected abstract String separator();

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < operators.length; i++) {
      if (i > 0) {
        sb.append(' ').append(separator()).append(' ');
      }
      sb.append(operators[i]);
    }
    return sb.append(']').toString();
  }
}
