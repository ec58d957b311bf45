package com.dallator.css.data.validator;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;

import java.util.List;
import java.util.SortedSet;

/**
 * Matches one identifier, given by name or by its numeric keyword code.
 */
public class CssIdentifierValidator extends CssValidator {
  private final String identifier;
  private final short numericalValue;

  public CssIdentifierValidator(final String identifier) {
    super();
    this.identifier = identifier.toLowerCase();
    this.numericalValue = 0;
  }

  public CssIdentifierValidator(final short numericalValue) {
    super();
    this.identifier = CSSPropertyConstantsUtil.getCSSStringValue(numericalValue);
    this.numericalValue = numericalValue;
  }

  @Override
  protected SortedSet<Integer> findMatches(final List<Object> values, final int startIndex) {
    final Object object = values.get(startIndex);
    if (!(object instanceof CSSValueImpl) || !((CSSValueImpl) object).isIdentifier()) {
      return null;
    }
    final CSSValueImpl value = (CSSValueImpl) object;
    if ((numericalValue != 0 && numericalValue == value.getNumericalStringValue())
        || (identifier != null && identifier.equalsIgnoreCase(value.getStringValue()))) {
      return new SortedSetSingleton<Integer>(startIndex + 1);
    }
    return null;
  }

  @Override
  protected int[] computeLengths(final CssValidator[] validators) {
    return defaultLengths;
  }

  public String toString() {
    return "Identifier(" + (identifier != null ? identifier : Short.toString(numericalValue)) + ")";
  }
}
