/*
 * Matches DOM nodes whose format belongs to the given format set. The format is computed by a
 * NodeFormatProvider that this matcher creates for itself, and the set's own descriptor decides
 * which kind of format is read.
 */
package com.dallator.edf.editop;

import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeMatcher;

import org.w3c.dom.Node;

public class FormatSetNodeHandler
      implements NodeMatcher {
   private NodeFormatProvider nodeFormatProvider;
   private FormatSet formatSet;

   public FormatSetNodeHandler(FormatSet formatSet) {
      nodeFormatProvider = new NodeFormatProvider();
      this.formatSet = formatSet;
   }

   public boolean matches(Node node) {
      return formatSet.contains(nodeFormatProvider.getFormat(node,
                                                             formatSet.getFormatDescriptor()));
   }

   /**
    * Builds the simple class name followed by the format set in square brackets, for use in
    * debugging output.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(SystemToolkit.getSimpleClassName(getClass()));
      buffer.append("[");
      buffer.append("formatSet=").append(formatSet);
      buffer.append("]");
      return buffer.toString();
   }
}
