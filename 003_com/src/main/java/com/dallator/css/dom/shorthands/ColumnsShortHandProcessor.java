/*
 * indexOfValue maps lengths, percentages and calc expressions to index 0, values whose primitive
 * type is 1 to index 1, and anything else to -1.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;

class ColumnsShortHandProcessor extends SimpleShortHandProcessor {
  
  private static final int INVALID_TYPE = -1;
  private static final int LENGTH_TYPE = 0;
  private static final int NUMBER_TYPE = 1;

  ColumnsShortHandProcessor(CssProperty shortHandProperty, CssProperty[] longhandProperties) {
    super(shortHandProperty, longhandProperties);
  }

  @Override
  int indexOfValue(CSSValueImpl item) {
    if (item.isLengthOrPercentage() || item.isCalcFunction()) {
      return LENGTH_TYPE;
    } else if (item.getPrimitiveType() == 1) {
      return NUMBER_TYPE;
    }
    return INVALID_TYPE;
  }

}
