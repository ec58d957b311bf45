/*
 * Defines a predicate over CSS values. UnitEqualityMatcher checks a value against a fixed
 * reference: it converts the candidate into the reference's unit with CSSUnitConversion, rounds
 * both numbers half-up to precision decimal places and requires them to be equal.
 */
package com.dallator.util.css;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.w3c.dom.css.CSSValue;

public interface CssValueMatcher {

  public boolean matches(CSSValue value);

  final class UnitEqualityMatcher implements CssValueMatcher {

    private final CSSValue value;
    private final int precision;

    public UnitEqualityMatcher(CSSValue value, int precision) {
      this.value = value;
      this.precision = precision;
    }

    /**
     * The string is parsed into a CSSValueImpl; matches casts both values to CSSValueImpl.
     */
    public UnitEqualityMatcher(String cssValue, int precision) {
      this.value = new CSSValueImpl(cssValue);
      this.precision = precision;
    }

    @Override
    public boolean matches(CSSValue value) {
      short type1 = ((CSSValueImpl) this.value).getPrimitiveType();
      short type2 = ((CSSValueImpl) value).getPrimitiveType();
      float measure1 = ((CSSValueImpl) this.value).getFloatValue(type1, precision);
      float measure2 = ((CSSValueImpl) value).getFloatValue(type2, precision);
      // Rounding absorbs small conversion error, e.g. with precision 1, 0.25 and 0.3 both round to
      // 0.3 and so match.
      float diff = round(measure1) - round(CSSUnitConversion.convertUnit(measure2, type2, type1));
      return (diff == 0);
    }

    private float round(float measure) {
      // NaN, from units that do not convert, stays NaN and so never matches.
      return Float.isFinite(measure) ? new BigDecimal(Float.toString(measure)).setScale(precision, RoundingMode.HALF_UP)
          .floatValue() : measure;
    }
  }

}
