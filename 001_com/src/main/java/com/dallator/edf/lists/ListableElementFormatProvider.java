/*
 * Supplies formats for list elements by passing a range and a format descriptor on to a
 * ListToolkit chosen at construction.
 */
package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;

import org.w3c.dom.ranges.Range;

public class ListableElementFormatProvider implements FormatProvider {

  private ListToolkit listToolkit;

  public ListableElementFormatProvider(ListToolkit listToolkit) {
    this.listToolkit = listToolkit;
  }

  /**
   * @see com.dallator.edf.format.FormatProvider#getFormat(java.lang.Object, com.dallator.edf.format.FormatDescriptor)
   */
  public Format getFormat(Object subject, FormatDescriptor descriptor) {
    // The subject must be a DOM Range, otherwise the cast throws.
    return listToolkit.getListFormatForElement((Range)subject, descriptor);
  }

}
