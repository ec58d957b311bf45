/*
 * Looks up the format of a DOM node, or of the one node a range covers, through the descriptor. A
 * node that has the descriptor's format yields that format, and any other node yields the
 * descriptor's empty format. Any other source, or a range with no single node, yields null.
 */
package com.dallator.edf.editop;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class NodeFormatProvider
    implements
      FormatProvider
{
  /**
   * Creates a FormatProvider.
   */
  public NodeFormatProvider()
  {
    super();
  }

  /**
   * Used to retrieve format for source node or range.
   */
  public Format getFormat(Object source, FormatDescriptor descriptor)
  {
    if (source instanceof Node)
    {
      Node node = (Node) source;
      return descriptor.isSameFormat(node)
          ? descriptor.getFormat(node)
          : descriptor.getEmptyFormat();
    }
    if (source instanceof Range)
    {
      // The helper returns null when the range does not cover exactly one node, which leads to the
      // final null.
      Node node = RangeToolkit.getSingleNodeFragmentNode( (Range) source);
      if (node != null)
      {
        return descriptor.isSameFormat(node)
            ? descriptor.getFormat(node)
            : descriptor.getEmptyFormat();
      }
    }
    return null;
  }
}
