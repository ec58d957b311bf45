/*
 * Steps from one Format to the next; BREAK_ITERATOR turns a valid format into its empty format and
 * anything else into null.
 */
package com.dallator.edf.format;

public interface FormatIterator {

  Format next(Format formatValue);


  final class BreakFormatIterator implements FormatIterator {
    public Format next(Format formatValue) {
      if (formatValue != null && formatValue.isValid())
        return formatValue.getEmptyFormat();
      else
        return null;
    }
  }

  BreakFormatIterator BREAK_ITERATOR = new BreakFormatIterator();

}
