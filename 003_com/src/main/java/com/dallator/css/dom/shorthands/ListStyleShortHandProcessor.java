/*
 * Classifies a single list-style value item as type, position or image by returning its index into
 * LIST_STYLE_PROPERTIES, or -1 when it fits none. Position is tested first, then identifiers, then
 * images.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;

/**
 * ShortHandProcessor for the list-style property
 *
 */
class ListStyleShortHandProcessor extends SimpleShortHandProcessor {

   private static final int NO_MATCH = -1;

   /**
    * These three indices must match the order of LIST_STYLE_PROPERTIES below.
    */
   private static final int TYPE_INDEX = 0;

   private static final int POSITION_INDEX = 1;

   private static final int IMAGE_INDEX = 2;


   private static final CssProperty[] LIST_STYLE_PROPERTIES = {CssProperty.LIST_STYLE_TYPE,
         CssProperty.LIST_STYLE_POSITION,
         CssProperty.LIST_STYLE_IMAGE
   };


   ListStyleShortHandProcessor() {
      super(CssProperty.LIST_STYLE, LIST_STYLE_PROPERTIES);
   }


   @Override
   int indexOfValue(CSSValueImpl value) {
      // Tested before isIdentifier, so a value that passes both checks still maps to position.
      if (value.isListStylePosition()) {
         return POSITION_INDEX;
      }
      if (value.isIdentifier()) {
         // Identifiers passing isNumericalString for codes 3 and 5 are rejected instead of being
         // taken as a type.
         if (value.isNumericalString((short) 3, (short) 5)) {
            return NO_MATCH;
         }
         else {
            return TYPE_INDEX;
         }
      }
      else if (value.isImage()) {
         return IMAGE_INDEX;
      }
      return NO_MATCH;
   }
}
