/*
 * Maps the RO_MARKS property onto a single MARKS property. It rewrites three keywords word by word
 * and keeps the importance flag.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Shorthand processor for marks.
 * <p>
 * CssProperty.RO_MARKS is resolved to CssProperty.MARKS, with some of its keywords renamed.
 *
 */
public class MarksShortHandProcessor extends ShortHandProcessor {


   public MarksShortHandProcessor() {
      super(CssProperty.RO_MARKS);
   }


   @Override
   public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
      CSSValueImpl value = property.getValue();
      // A null value, or one with numerical string code 1, is passed through unchanged.
      if (value != null && value.getNumericalStringValue() != 1) {
         // Splits the CSS text on single spaces, renames words one at a time, and parses the
         // joined text as a new value. For example, "registration trim" becomes "cross crop".
         value = new CSSValueImpl(Arrays.stream(value.getCssText().split(" "))
               .map(s -> {
                  switch (s) {
                     case "registration": return "cross";
                     case "trim": return "crop";
                     case "bleed": return "-ro-bleed";
                     default: return s;
                  }
               })
               .collect(Collectors.joining(" ")));
      }

      // Builds a new property instead of a copy, carrying over only the value and the important
      // flag.
      return new NonOMProperty[] {new NonOMProperty(CssProperty.MARKS, value, property.isImportant())};
   }
}
