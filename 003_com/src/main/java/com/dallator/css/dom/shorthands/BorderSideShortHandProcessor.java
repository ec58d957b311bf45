/*
 * Expands a one-to-four-value per-side shorthand into the four longhands chosen by the side index,
 * filling missing values from earlier ones.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

class BorderSideShortHandProcessor extends DuplicatingShortHandProcessor {

  private final short side;
  
  BorderSideShortHandProcessor(CssProperty shortHandProperty, short side) {
    super(shortHandProperty, ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL[side]);
    this.side = side;
  }
  
  /**
   * Source slot for each unfilled position: one value fills all four, two give a b a b, and three
   * give a b c b.
   */
  private final static int[] sourceIndexes = new int[] { 0, 0, 0, 1 };

  @Override
  NonOMProperty[] expandProperty(NonOMProperty input) {
    NonOMProperty[] result = null;
    final CSSValueImpl value = input.getValue();
    final int length = value.getLength();
    int resultIndex = 0;
    CSSValueImpl[] resultValues = new CSSValueImpl[4];
    // Components that fail the side type and numerical string tests are skipped rather than
    // rejected, and at most four are kept. A value with length 0 is tested once as itself. If
    // nothing passes, null is returned.
    for (int i = 0; (i < length || i < 1) && resultIndex < 4; i++) {
      CSSValueImpl component = length == 0 ? value : (CSSValueImpl) value.item(i);
      if (component.isBorderPropertyType(side) || component.isNumericalStringValue((short) 3)) {
        resultValues[resultIndex++] = component;
      }
    }
    if (resultIndex > 0) {
      for (; resultIndex < 4; resultIndex++) {
        resultValues[resultIndex] = resultValues[sourceIndexes[resultIndex]];
      }
      final CssProperty[] longhandProperties = getLonghands();
      result = new NonOMProperty[longhandProperties.length];
      for (int i = 0; i <= 3; i++) {
        result[i] = input.copy(longhandProperties[i], resultValues[i]);
      }
    }
    return result;
  }

}
