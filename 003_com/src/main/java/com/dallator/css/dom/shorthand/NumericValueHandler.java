/*
 * Maps a numeric value to one of two slots: lengths, percentages and calc expressions to 0,
 * integers to 1, and anything else to -1 as invalid.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.Map;

/**
 * Handler for numeric values.
 */
class NumericValueHandler extends IndexedValueHandler {

  private final static int
      RESULT_INVALID = -1,
      RESULT_ZERO = 0,
      RESULT_INTEGER = 1;

  NumericValueHandler(CssProperty property) {
    super(property);
  }

  @Override
  int indexOf(CssValueExt value) {
    // Checked first, so a value passing both tests takes slot 0.
    if (value.isLengthOrPercentage() || value.isCalcFunction()) {
      return RESULT_ZERO;
    }

    if (value.isInteger()) {
      return RESULT_INTEGER;
    }

    return RESULT_INVALID;
  }

  @Override
  String serialize(Map<CssProperty, String> longhands) {
    return serializeLonghands(this, longhands, false, true);
  }
}
