/*
 * Maps a page-break-* value onto the single break-* longhand held in longhands[0]. The three
 * public arrays are the longhand lists meant for before, after and inside.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

/**
 * The short hand processor for page-break-inside, -before and -after.
 *
 */
public class PageBreakShortHandProcessor extends AbstractShortHandProcessor {

   public static final CssProperty[] BEFORE_NAMES = {CssProperty.BREAK_BEFORE};
   public static final CssProperty[] AFTER_NAMES = {CssProperty.BREAK_AFTER};
   public static final CssProperty[] INSIDE_NAMES = {CssProperty.BREAK_INSIDE};


   /**
    * The values array becomes this.longhands in the superclass; only its first entry is used.
    */
   PageBreakShortHandProcessor(CssProperty owner, CssProperty[] values) {
      super(owner, values);
   }


   @Override
   NonOMProperty[] expandProperty(NonOMProperty property) {
      NonOMProperty[] longhands = null;
      final CSSValueImpl value = property.getValue();
      final int length = value.getLength();
      // The condition i < 1 makes the loop run once even when the length is 0, and in that case
      // the value itself is examined.
      for (int i = 0; i < length || i < 1; i++) {
         final CSSValueImpl valueI = length == 0
               ? value
               : (CSSValueImpl) value.item(i);
         // The first item with primitive type 21 decides the result and ends the scan. If no item
         // matches, null is returned.
         if (valueI.getPrimitiveType() == 21) {
            longhands = new NonOMProperty[1];
            if (valueI.getNumericalStringValue() == 333) {
               // this keyword is mapped to "page"
               longhands[0] = property.copy(this.longhands[0], new CSSValueImpl(CssProperty.PAGE.toString()));

            }
            else {
               // Any other keyword is copied to the longhand unchanged.
               longhands[0] = property.copy(this.longhands[0], valueI);
            }
            break;
         }
      }
      return longhands;
   }
}
