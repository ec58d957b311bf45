package com.dallator.css.grammar;

import com.dallator.css.dom.CssValueExt;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * Matches one operator (comma, slash, ...) between the values.
 */
public class OperatorMatcher extends ComponentOperator {

  private static final int[] ONE_SIZE = { 1, 1, 1 };

  private final CssValueExt.OperatorType type;

  public OperatorMatcher(final CssValueExt.OperatorType type) {
    super();
    this.type = type;
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    return startIndex < objects.size() && objects.get(startIndex) == type ? new SingleIndexSet<>(startIndex + 1) : null;
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    return ONE_SIZE;
  }

  @Override
  public String toString() {
    return "OperatorMatcher[" + type.getCharacter() + "]";
  }
}
