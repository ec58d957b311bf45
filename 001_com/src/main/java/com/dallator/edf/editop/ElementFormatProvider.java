package com.dallator.edf.editop;

import com.dallator.edf.block.BlockFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;

/**
 * Element format provider obtains element formats by forwarding the request to a block format provider and a node format provider.
 */

public class ElementFormatProvider implements FormatProvider {

  private BlockFormatProvider blockProvider;
  private NodeFormatProvider nodeProvider;
  
  /**
   * Create a new ElementFormatProvider.
   *
   */

  public ElementFormatProvider() {
    blockProvider = new BlockFormatProvider();
    nodeProvider = new NodeFormatProvider();
  }

  /**
   * Obtain the format for one or more elements as described by formatDescriptor.
   * 
   * @param elements the element(s) to obtain the format of
   * @param formatDescriptor <code>FormatDescriptor</code> to obtain the particular format with
   * @return the format for one or more elements as described by formatDescriptor
   */
  
  public Format getFormat(Object elements, FormatDescriptor formatDescriptor) {
    // The block provider comes first; the node provider is asked only when the block provider
    // returns null.
    Format format = blockProvider.getFormat(elements, formatDescriptor);
    if (format != null) {
      return format;
    }
    else {
      return nodeProvider.getFormat(elements, formatDescriptor);
    }
  }

}
