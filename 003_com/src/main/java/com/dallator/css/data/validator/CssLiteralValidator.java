package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;

import java.util.List;
import java.util.SortedSet;

/**
 * Matches one delimiter (a comma or a slash) between the items of a value.
 */
public class CssLiteralValidator extends CssValidator {
  private final CSSValueImpl.DelimiterType delimiter;

  public CssLiteralValidator(final CSSValueImpl.DelimiterType delimiter) {
    super();
    this.delimiter = delimiter;
  }

  @Override
  protected SortedSet<Integer> findMatches(final List<Object> values, final int startIndex) {
    final Object object = values.get(startIndex);
    return object instanceof CssValueExt.OperatorType && ((CssValueExt.OperatorType) object).name().equals(delimiter.name())
        ? new SortedSetSingleton<Integer>(startIndex + 1) : null;
  }

  @Override
  protected int[] computeLengths(final CssValidator[] validators) {
    return defaultLengths;
  }

  public String toString() {
    return "'" + delimiter + "'";
  }
}
