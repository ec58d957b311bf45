package com.dallator.edf.editop;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Resolves formats from DOM nodes and from ranges by way of the node they cover.
 */
public class ObjectFormatResolver
   implements FormatFactory {

  /**
   * Returns the format descriptor from the given object instance.
   * 
   * @param obj the object to resolve a format from.
   * @param factory the factory that is being used to create formats.
   * 
   * @return the format of the object or null if the object
   *    is neither a node nor a range with a node.
   */
   @Override
   public FormatValue create(Object obj, FormatBase factory) {

      if (obj instanceof Node) {
         Node node = (Node)obj;
         // Nodes the factory does not match get the default format rather than null, so null is
         // returned only for unsupported objects.
         if (factory.matches(node))
            return factory.fromNode(node);
         else
            return factory.createDefaultFormat();
      }

      else if (obj instanceof Range) {
         Range range = (Range)obj;
         Node node = DomDisplayUtils.getRangeNode(range);
         if (node != null) {
            if (factory.matches(node))
               return factory.fromNode(node);
            else
               return factory.createDefaultFormat();
         }
      }

      return null;

   } // create

} // class ObjectFormatResolver
