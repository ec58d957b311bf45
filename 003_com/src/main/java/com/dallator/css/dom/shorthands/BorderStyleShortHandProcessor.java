package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class BorderStyleShortHandProcessor extends SimpleShortHandProcessor {

  BorderStyleShortHandProcessor(CssProperty shortHandProperty, CssProperty[] longhandProperties) {
    super(shortHandProperty, longhandProperties);
  }
  
  @Override
  int indexOfValue(CSSValueImpl item) {
    // The border type is the slot index among the width, style and color longhands.
    return item.getBorderType();
  }

  @Override
  NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
    // Relies on the superclass returning an array with at least three slots.
    final NonOMProperty[] result = super.expandProperty(shortHandProperty);
    if (result[2] == null) {
      final CssProperty longhand = getLonghands()[2];
      // A missing color gets "-ro-default" rather than staying null, so every expanded border
      // carries a color.
      result[2] = new NonOMProperty(longhand, "-ro-default", shortHandProperty.isImportant()); // this is some "secret" -ro-default color value that will serve as the initial value of all border colors
    }
    return result;
  }
 
}
