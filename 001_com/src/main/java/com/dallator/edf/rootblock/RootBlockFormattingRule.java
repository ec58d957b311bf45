/*
 * Holds one root block formatting rule: an optional descriptor and an optional transition that
 * decide whether the rule applies, plus an ordered list of extra formats to apply when it does.
 * The format list is created on the first add and dropped again when its last entry is removed.
 * getFormatCount and getFormat therefore report 0 and null both before any add and after
 * everything has been removed.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;

import java.util.ArrayList;

//------------------------------------------------------------------------------

public class RootBlockFormattingRule {

  private FormatDescriptor formatDescriptor;
  private FormatTransition formatTransition;
  /**
   * Null while the rule has no formats. Otherwise it holds Format objects in insertion order, and
   * duplicates are kept.
   */
  private ArrayList formats;

//------------------------------------------------------------------------------

  public void setFormatDescriptor(FormatDescriptor descriptor) {
    formatDescriptor = descriptor;
  }

//------------------------------------------------------------------------------

  public FormatDescriptor getFormatDescriptor() {
    return formatDescriptor;
  }

//------------------------------------------------------------------------------

  public void setFormatTransition(FormatTransition transition) {
    formatTransition = transition;
  }

//------------------------------------------------------------------------------

  public FormatTransition getFormatTransition() {
    return formatTransition;
  }

//------------------------------------------------------------------------------

  public void addFormat(Format format) {
    // A null format is ignored.
    if (format != null) {
      if (formats == null) {
        formats = new ArrayList(3);
      }

      formats.add(format);
    }
  }

//------------------------------------------------------------------------------

  public void removeFormat(Format format) {
    if ((format != null) && (formats != null)) {
      // ArrayList.remove(Object) removes only the first equal entry, so a format added twice has
      // to be removed twice.
      formats.remove(format);
      if (formats.isEmpty()) {
        formats = null;
      }
    }
  }

//------------------------------------------------------------------------------

  public int getFormatCount() {
    if (formats != null) {
      return formats.size();
    }

    return 0;
  }

//------------------------------------------------------------------------------

  public Format getFormat(int index) {
    if (formats != null) {
      // When the list exists, an index out of range throws IndexOutOfBoundsException; null is
      // returned only when there is no list at all.
      return (Format)formats.get(index);
    }

    return null;
  }

}
