package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

/**
 * This is a shorthand processor for logical side properties.
 * It copies the first and second value of the shorthand property
 * to the start and end longhand properties.
 *
 */

class LogicalSideShortHandProcessor extends DuplicatingShortHandProcessor {


   LogicalSideShortHandProcessor(CssProperty owner, CssProperty propertyStart, CssProperty propertyEnd) {
      super(owner, propertyStart, propertyEnd);
   }


   /**
    * An empty value list is copied whole to both longhands; otherwise items 0 and 1 are used,
    * which assumes at least two items.
    */
   @Override
   NonOMProperty[] expandProperty(NonOMProperty property) {
      NonOMProperty[] longhands = new NonOMProperty[2];
      final CSSValueImpl value = property.getValue();
      final int length = value.getLength();
      CssProperty[] longhandProperties = getLonghands();
      longhands[0] = property.copy(longhandProperties[0], length == 0
            ? value
            : (CSSValueImpl) value.item(0));
      longhands[1] = property.copy(longhandProperties[1], length == 0
            ? value
            : (CSSValueImpl) value.item(1));
      return longhands;
   }
}
