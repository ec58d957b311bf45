/*
 * Steps from a valid format to its empty format, and returns null to end the iteration otherwise.
 */
package com.dallator.edf.format;

public class BreakFormatIterator implements FormatIterator {

  public Format next(Format format) {
    if (format.isValid()) {
      return format.getEmptyFormat();
    }
    else {
      return null;
    }
  }

}
