package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.NonOMProperty;

/**
 * Abstract base class for classes to process multi-value shorthand properties.
 */
abstract class ShortHandProcessor {

   private final CssProperty property;


   /**
    * Creates a new ShortHandProcessor for the given shorthand property.
    */
   ShortHandProcessor(CssProperty property) {
      this.property = property;
   }


   final CssProperty getProperty() {
      return this.property;
   }


   /**
    * Resolves a shorthand property into its longhand properties.
    *
    * @param property
    *           The shorthand multi-value property.
    * @return the longhand properties, or null if the value cannot be resolved
    */
   public abstract NonOMProperty[] resolveShortHandProperty(NonOMProperty property);


   /**
    * Returns a description naming the processed shorthand property.
    */
   @Override
   public String toString() {
      // For example a grid processor prints as "[" followed by the property name and " shorthand
      // processor]".
      return "[" + getProperty().toString() + " shorthand processor]";
   }


   /**
    * Returns a shallow copy of the given properties.
    */
   static NonOMProperty[] copyProperties(NonOMProperty[] properties) {
      int len = properties.length;
      NonOMProperty[] result = new NonOMProperty[len];
      System.arraycopy(properties, 0, result, 0, len);
      return result;
   }
}
