package com.dallator.css.grammar;

import com.dallator.css.dom.CssValueExt;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * A grammar component whose check is written in code rather than composed: it matches one value
 * that isValidValue accepts.
 */
public abstract class PropertyValidator extends ComponentOperator {

  private static final int[] ONE_SIZE = { 1, 1, 1 };

  protected PropertyValidator() {
    super();
  }

  protected abstract boolean isValidValue(CssValueExt value);

  /**
   * Adds the value kinds this validator accepts.
   */
  public abstract void addSupportedTypes(EnumSet<ValueKind> supportedTypes);

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    if (startIndex < objects.size() && objects.get(startIndex) instanceof CssValueExt && isValidValue((CssValueExt) objects.get(startIndex))) {
      return new SingleIndexSet<>(startIndex + 1);
    }
    return null;
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
    addSupportedTypes(valueKinds);
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    return ONE_SIZE;
  }
}
