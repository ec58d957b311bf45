/*
 * Splits a barcode shorthand of two to four items into a type, a content and a fixed
 * replaced-element marker. expandProperty decides which end holds the content by testing the first
 * item with isBarcodeContent. Every other item becomes the type, joined into one value when there
 * are several. Fewer than two or more than four items yield null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class BarcodeShortHandProcessor extends AbstractShortHandProcessor {
  
  private static final CssProperty[] longhandProperties = new CssProperty[] {
                                                                             CssProperty.RO_BARCODE_TYPE,
                                                                             CssProperty.RO_BARCODE_CONTENT,
                                                                             CssProperty.RO_REPLACEDELEMENT,
                                                                             };

  /**
   * Value written to the replaced-element longhand on every successful expansion.
   */
  private static final CSSValueImpl barcodeValue = new CSSValueImpl("barcode");

  public BarcodeShortHandProcessor() {
    super(CssProperty.RO_BARCODE, longhandProperties);
  }
  
  @Override
  NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
    final CSSValueImpl shortHandValue = shortHandProperty.getValue();
    final NonOMProperty[] result = new NonOMProperty[3];
    // Worked example: for items [T1, T2, 'abc'] the first item fails the content test, so content
    // is the last item 'abc' and the type joins T1 and T2 with the false flag. If the first item
    // passes, it becomes the content and the remaining items form the type.
    if (shortHandValue.getItemCount() > 1) {
      CSSValueImpl contentValue = null;
      CSSValueImpl typeValue = null;
      switch (shortHandValue.getItemCount()) {
        case 2: // barcode-type and barcode-content
          if (isBarcodeContent(shortHandValue.getItemAt(0))) {
            contentValue = shortHandValue.getItemAt(0);
            typeValue = shortHandValue.getItemAt(1);
          } else {
            contentValue = shortHandValue.getItemAt(1);
            typeValue = shortHandValue.getItemAt(0);
          }
          break;
        case 3: // barcode-type and barcode-content
          if (isBarcodeContent(shortHandValue.getItemAt(0))) {
            contentValue = shortHandValue.getItemAt(0);
            typeValue = new CSSValueImpl(new CSSValueImpl[] { shortHandValue.getItemAt(1), shortHandValue.getItemAt(2) }, false);
          } else {
            contentValue = shortHandValue.getItemAt(2);
            typeValue = new CSSValueImpl(new CSSValueImpl[] { shortHandValue.getItemAt(0), shortHandValue.getItemAt(1) }, false);
          }
          break;
        case 4: // barcode-type and barcode-content
          if (isBarcodeContent(shortHandValue.getItemAt(0))) {
            contentValue = shortHandValue.getItemAt(0);
            typeValue = new CSSValueImpl(new CSSValueImpl[] { shortHandValue.getItemAt(1), shortHandValue.getItemAt(2), shortHandValue.getItemAt(3) }, false);
          } else {
            contentValue = shortHandValue.getItemAt(3);
            typeValue = new CSSValueImpl(new CSSValueImpl[] { shortHandValue.getItemAt(0), shortHandValue.getItemAt(1), shortHandValue.getItemAt(2) }, false);
          }
          break;
      }
      // Both values stay null only for counts above four, since the switch has no default. The
      // result order matches longhandProperties: type, content, replaced element.
      if (contentValue != null && typeValue != null) {
        result[0] = shortHandProperty.copy(longhandProperties[0], typeValue);
        result[1] = shortHandProperty.copy(longhandProperties[1], contentValue);
        result[2] = shortHandProperty.copy(longhandProperties[2], barcodeValue); // this makes sure that the barcode really is an replaced element
      } else {
        return null;
      }
    } else {
      return null;
    }
    return result;
  }
  
  /**
   * Tests, whether the given value is valid as barcode-content value.
   * This may be a string, a uri or a number and thus is quite hard to
   * distinguish from barcode type.
   */
  private boolean isBarcodeContent(CSSValueImpl value) {
    return value.isStringValue() || value.isNumericalStringValue((short) 2) || value.isURI();
  }

}
