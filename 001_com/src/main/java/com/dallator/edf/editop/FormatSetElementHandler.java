/*
 * Accepts a range element when the format that the given provider derives for it, looked up under
 * the format set's own descriptor, belongs to that set.
 */
package com.dallator.edf.editop;

import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatSet;

import org.w3c.dom.ranges.Range;

public class FormatSetElementHandler
      implements ElementHandler {
   private FormatProvider formatProvider;
   private FormatSet formatSet;

   public FormatSetElementHandler(FormatProvider formatProvider, FormatSet formatSet) {
      this.formatProvider = formatProvider;
      this.formatSet = formatSet;
   }

   /**
    * The provider and the set must both be non-null before this is called.
    */
   public boolean handleElement(Range element) {
      return formatSet.contains(formatProvider.getFormat(element,
                                                         formatSet.getFormatDescriptor()));
   }
}
