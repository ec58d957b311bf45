/*
 * Maps an HTML block node's local name to a display label: p becomes "Paragraph" and h1 to h6
 * become "Heading 1" to "Heading 6". A null node, or any other name, gets the label inherited from
 * NodeLabeler.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.block.NodeLabeler;
import com.dallator.util.StringUtils;

import org.w3c.dom.Node;

public class HtmlBlockStyleResolver extends NodeLabeler {
  public HtmlBlockStyleResolver() {
  }

  @Override
  public String getLabel(Node p_node) {
    if (p_node != null) {
      // The local name is used, so a node created without namespace support has a null name here
      // and falls through to the superclass label.
      String nodeName = p_node.getLocalName();
      if (StringUtils.stringsEqual(nodeName, "p", true)) return "Paragraph";
      else if (StringUtils.stringsEqual(nodeName, "h1", true)) return "Heading 1";
      else if (StringUtils.stringsEqual(nodeName, "h2", true)) return "Heading 2";
      else if (StringUtils.stringsEqual(nodeName, "h3", true)) return "Heading 3";
      else if (StringUtils.stringsEqual(nodeName, "h4", true)) return "Heading 4";
      else if (StringUtils.stringsEqual(nodeName, "h5", true)) return "Heading 5";
      else if (StringUtils.stringsEqual(nodeName, "h6", true)) return "Heading 6";
    }
    return super.getLabel(p_node);
  }
}
