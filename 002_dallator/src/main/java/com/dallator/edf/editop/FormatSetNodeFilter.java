package com.dallator.edf.editop;

import com.dallator.edf.format.FormatSet;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.NodeMatcher;

import org.w3c.dom.Node;

/**
 * Implementation of a node matcher that accepts nodes whose
 * format matches a format set.
 */
public class FormatSetNodeFilter
   implements NodeMatcher {

   /**
    * A reference to a converter tool that is used to provide format
    * instances for the given nodes.
    */
    private ObjectFormatResolver converter = new ObjectFormatResolver();
   
   /**
    * Contains a set of format descriptors the format of a node
    * must match before it is accepted.
    */
   private FormatSet formatSet;

   /**
    * Creates a new FormatSetNodeFilter that uses the given
    * format set to test for nodes that qualify.
    * 
    * @param formatSet the set of formats to use for node 
    *    qualification.
    */
   public FormatSetNodeFilter(FormatSet formatSet) {
      // The format set must not be null, because matches dereferences it for every node.
      this.formatSet = formatSet;
   }

   /**
    * Returns true if the given node qualifies for this format set.
    * 
    * @param node the node to check for format type match.
    */
   @Override
   public boolean matches(Node node) {

      // Create a format from the given node.
      return formatSet.matches(converter.create(node, formatSet.getFormatDescriptor()));
   }

   /**
    * Returns a textual representation of this object.
    * 
    * @return the string representation of this node filter object.
    */
   @Override
   public String toString() {

      StringBuffer buffer = new StringBuffer();
      buffer.append(GeneralUtils.getClassSimpleName(getClass()));
      buffer.append("[formatSet=");
      buffer.append(formatSet);
      buffer.append("]");

      return buffer.toString();
   }
   
} // class FormatSetNodeFilter
