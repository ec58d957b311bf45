/*
 * Lists the elements below a root node whose name attribute matches a search string, by overriding
 * the step DeepNodeListImpl uses to find the next match. The search string given to the
 * constructor is kept by the base class as tagName. Each call walks forward in document order from
 * the given node: into children first, then to the next sibling, then up to an ancestor's next
 * sibling, and it never leaves the root's subtree.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NodeImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NameNodeListImpl extends DeepNodeListImpl implements NodeList {
  
  public NameNodeListImpl( NodeImpl node, String n ) {
    super(node, n);
  }
  
  /**
   * Find the next element whose name attribute matches, starting at n
   * and not leaving the subtree of the root node.
   */
  @Override
  protected Node nextMatchingElementAfter(Node n) {
    while (n != null) {
      if (n.hasChildNodes()) {
        n = n.getFirstChild();
      } else if (n == rootNode || null == (n.getNextSibling())) {
        // This is a leaf or a last sibling, so climb through the parents until one has a next
        // sibling. Reaching the root ends the walk with null.
        Node m = null;
        for (;;) {
          if (n == rootNode)
            return null;
          m = n.getNextSibling();
          if (m != null)
            break;
          n = n.getParentNode();
        }
        n = m;
      } else {
        n = n.getNextSibling();
      }
      // The root itself is never returned, and only element nodes are tested. The cast treats
      // every element as an ElementImpl.
      if (n != rootNode && n != null && n.getNodeType() == Node.ELEMENT_NODE) {
        String name = ((ElementImpl)n).getAttribute("name");
        // A match is either an attribute value equal to the search string or an attribute value of
        // exactly "*".
        if (name.equals("*") || name.equals(tagName)) {
          return n;
        }
      }
    }
    return null;
  }
  
}
