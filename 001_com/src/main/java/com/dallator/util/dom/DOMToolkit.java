package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.AttrImpl;
import com.dallator.apache.xerces.dom.DocumentImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.xpath.XpathApache;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A Toolkit for DOM features which are not included in the current DOM standard
 * or still missing in this DOM implementation.
 */
public class DOMToolkit {

  /**
   * The W3C URI for the xml namespace.
   */
  public static final String W3_XML_URI = "http://www.w3.org/XML/1998/namespace";

  /**
   * The W3C prefix for the xml namespace.
   */
  public static final String W3_XML_PREFIX = "xml";

  /**
   * The W3C URI for the xmlns namespace.
   */
  public static final String W3_XMLNS_URI = "http://www.w3.org/2000/xmlns/";

  /**
   * The W3C prefix for the xmlns namespace.
   */
  public static final String W3_XMLNS_PREFIX = "xmlns";

  /**
   * The W3C URI for the XHTML namespace.
   */
  public static final String W3_XHTML_URI = "http://www.w3.org/1999/xhtml";

  /**
   * The W3C prefix for the XHTML namespace.
   */
  public static final String W3_XHTML_PREFIX = "xhtml";

  /**
   * The URI for the review namespace.
   */
  public static final String RO_REVIEW_URI = "http://www.vendor.example/review";

  /**
   * The prefix for the review namespace.
   */
  public static final String RO_REVIEW_PREFIX = "ro";

  /**
   * The event type for a modification of the whole subtree.
   */
  public static final String DOM_SUBTREE_MODIFIED = "DOMSubtreeModified";

  /**
   * The event type for the insertion of a node.
   */
  public static final String DOM_NODE_INSERTED = "DOMNodeInserted";

  /**
   * The event type for the insertion of a node into a document.
   */
  public static final String DOM_NODE_INSERTED_INTO_DOCUMENT = "DOMNodeInsertedIntoDocument";

  /**
   * The event type for the removal of a node.
   */
  public static final String DOM_NODE_REMOVED = "DOMNodeRemoved";

  /**
   * The event type for the removal of a node from a document.
   */
  public static final String DOM_NODE_REMOVED_FROM_DOCUMENT = "DOMNodeRemovedFromDocument";

  /**
   * The event type for a modification of a character value.
   */
  public static final String DOM_CHARACTER_DATA_MODIFIED = "DOMCharacterDataModified";

  /**
   * The event type for a modification of an attribute value.
   */
  public static final String DOM_ATTR_MODIFIED = "DOMAttrModified";

  /**
   * The event type for a modification of a node name.
   */
  public static final String DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";

  /**
   * The event type for a modification of an attribute name.
   */
  public static final String DOM_ATTRIBUTE_NAME_CHANGED = "DOMAttributeNameChanged";

  /**
   * Nodes are not related at all or belong to different documents.
   */
  public static final short NOT_RELATED = -32768;

  /**
   * The nodeComparator used for the sort of nodes in a range. Uses the
   * boundaryPoint method for comparison of two nodes.
   */
  public static final Comparator NODE_COMPARATOR = new NodeComparator();

  /**
   * A NodeFilter which accepts all attribute nodes which return true on
   * the "isId" method and rejects all other nodes.
   */
  public static final NodeFilter ID_ATTR_FILTER = new IdFilter();

  /**
   * Returns the child request by its index.
   * <p />
   * This method is a shortcut and equivalent to calling
   * <code>getChildNodes().item(index)</code>, except that it does not
   * perform an object creation.
   *
   * @param parent The parent node to request the child.
   * @param index The index of the child. Starting from 0.
   * @return A node object or <i>null</i> if <code>parent</code> is
   *   <i>null</i> or <code>index</code> is out of bounds.
   */
  public static final Node getChild(Node parent, int index) {
    // Negative indexes and a null parent give null without touching the child list.
    if (parent != null && index >= 0) {
      NodeList childNodes = parent.getChildNodes();
      if (index < childNodes.getLength()) {
        return childNodes.item(index);
      }
    }
    return null;
  }

  /**
   * Returns the first child with the local name specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param parent The parent node to request the child.
   * @param name The local name of the child to be searched for.
   * @param caseSensitive Defines, wether the case of name is respected.
   */
  public static final Node getChildByName(Node parent, final String name, boolean caseSensitive) {
    if (parent != null && name != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (StringToolkit.stringEquals(child.getLocalName(), name, caseSensitive)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first child with one of the local names specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param parent The parent node to request the child.
   * @param names The local names of the children to be searched for.
   * @param caseSensitive Defines, wether the case of name is respected.
   */
  public static final Node getChildByName(Node parent, String[] names, boolean caseSensitive) {
    if (parent != null && names != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        for (int i = 0; i < names.length; i++) {
          if (StringToolkit.stringEquals(child.getLocalName(), names[i], caseSensitive)) {
            return child;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the child with the local name specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param parent The parent node to request the child.
   * @param name The local name of the child to be searched for.
   * @param index The zero-based index among the children with that name.
   * @param caseSensitive Defines, wether the case of name is respected.
   */
  public static final Node getChildByName(Node parent, final String name, int index, boolean caseSensitive) {
    if (parent != null && name != null) {
      int count = 0;
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (StringToolkit.stringEquals(child.getLocalName(), name, caseSensitive)) {
          // index counts only the matching children. For example, index 1 returns the second child
          // with the name.
          if (index == count) {
            return child;
          }
          count++;
        }
      }
    }
    return null;
  }

  public static final Node getChildWithNameAndAttribute(Node parent, final String name, String attributeName, String attributeValue, boolean caseSensitive) {
    if (parent != null && attributeName != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (StringToolkit.stringEquals(child.getLocalName(), name, caseSensitive) &&
            StringToolkit.stringEquals(getAttribute(child, attributeName, null, caseSensitive), attributeValue, caseSensitive)) { return child; }
      }
    }
    return null;
  }

  /**
   * Returns the previous sibling with the local name specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param sibling The sibling node used as a starting point.
   * @param name The local name of the previous sibling to be searched for.
   * @param caseSensitive Defines, wether the case of name is respected.
   */
  public static final Node getPreviousSiblingByName(Node sibling, String name, boolean caseSensitive) {
    if (sibling != null && name != null) {
      // The search starts at the previous sibling, so the start node itself is never returned.
      while ((sibling = sibling.getPreviousSibling()) != null) {
        if (StringToolkit.stringEquals(sibling.getLocalName(), name, caseSensitive)) {
          return sibling;
        }
      }
    }
    return null;
  }

  public static final Node getPreviousSiblingByName(Node sibling, String[] names, boolean caseSensitive, boolean inclusive) {
    if (sibling != null && names != null) {
      // With inclusive set, the start node is checked first.
      if (!inclusive) {
        sibling = sibling.getPreviousSibling();
      }
      while (sibling != null) {
        String siblingName = sibling.getLocalName();
        for (int i = 0; i < names.length; i++) {
          if (StringToolkit.stringEquals(siblingName, names[i], caseSensitive)) {
            return sibling;
          }
        }
        sibling = sibling.getPreviousSibling();
      }
    }
    return null;
  }

  /**
   * Returns the next sibling with the local name specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param sibling The sibling node used as a starting point.
   * @param name The local name of the next sibling to be searched for.
   * @param caseSensitive Defines, wether the case of name is respected.
   */
  public static final Node getNextSiblingByName(Node sibling, String name, boolean caseSensitive) {
    if (sibling != null && name != null) {
      while ((sibling = sibling.getNextSibling()) != null) {
        if (StringToolkit.stringEquals(sibling.getLocalName(), name, caseSensitive)) {
          return sibling;
        }
      }
    }
    return null;
  }

  /**
   * Returns the next sibling with one of the local names specified.
   * <p />
   * For the global name to match, each node's name is converted to its local name
   * before both are compared.
   *
   * @param sibling The sibling node used as a starting point.
   * @param names The local names of the next sibling to be searched for.
   * @param caseSensitive Defines, wether the case of name is respected.
   * @param inclusive If <i>true</i>, <code>sibling</code> itself is checked as well.
   */
  public static final Node getNextSiblingByName(Node sibling, String[] names, boolean caseSensitive, boolean inclusive) {
    if (sibling != null && names != null) {
      if (!inclusive) {
        sibling = sibling.getNextSibling();
      }
      while (sibling != null) {
        String siblingName = sibling.getLocalName();
        for (int i = 0; i < names.length; i++) {
          if (StringToolkit.stringEquals(siblingName, names[i], caseSensitive)) {
            return sibling;
          }
        }
        sibling = sibling.getNextSibling();
      }
    }
    return null;
  }

  public static final boolean hasSiblingElements(Node node) {
    Node parent = node.getParentNode();

    Node child = parent.getFirstChild();

    // Assumes node has a parent and that the parent has at least one child, node itself. A
    // parentless node throws.
    do {
      if (child.getNodeType() == Node.ELEMENT_NODE && child != node) { return true; }
    } while ((child = child.getNextSibling()) != null);

    return false;
  }

  /**
   * Returns the first sibling of this node. This method is provided as a
   * shortcut to calling <code>node.getParent().getFirstChild()</code>.
   *
   * @param node The node to get the first sibling for.
   * @return The first sibling for <code>node</code>
   */
  public static Node getFirstSibling(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) { return parent.getFirstChild(); }
    }
    return null;
  }

  /**
   * Returns the last sibling of this node. This method is provided as a
   * shortcut to calling <code>node.getParent().getLastChild()</code>.
   *
   * @param node The node to get the last sibling for.
   * @return The last sibling for <code>node</code>
   */
  public static Node getLastSibling(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) { return parent.getLastChild(); }
    }
    return null;
  }

  /**
   * Returns <i>true</i> if the parent of the <code>node</code> is eligible
   * by the local name specified. If <code>node</code> is <i>null</i>,
   * <i>false</i> is returned.
   * <p />
   * For the local names to match, each parent's name is converted to its local
   * name before both are compared.
   *
   * @param node The child node.
   * @param parentName The eligible local name.
   * @param caseSensitive Defines, if the case of the name matters.
   */
  public static final boolean hasParentByName(Node node, String parentName, boolean caseSensitive) {
    return getParentByName(node, parentName, caseSensitive) != null;
  }

  /**
   * Returns the parent of the <code>node</code> eligible by the local name
   * specified. If <code>node</code> is <i>null</i>, <i>null</i> is returned.
   * <p />
   * For the local names to match, each parent's name is converted to its local
   * name before both are compared.
   *
   * @param node The child node.
   * @param parentName The eligible local name.
   * @param caseSensitive Defines, if the case of the name matters.
   */
  public static final Node getParentByName(Node node, String parentName, boolean caseSensitive) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null && StringToolkit.stringEquals(parent.getLocalName(), parentName, caseSensitive)) { return parent; }
    }
    return null;
  }

  public static final Node getParentByName(Node node, String[] parentNames, boolean caseSensitive) {
    if (node != null && parentNames != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        String nodeName = parent.getLocalName();
        for (int i = 0; i < parentNames.length; i++) {
          if (StringToolkit.stringEquals(nodeName, parentNames[i], caseSensitive)) { return parent; }
        }
      }
    }
    return null;
  }

  /**
   * Replaces the parent of the <code>node</code> with the <code>node</code>
   * itself as the child of the <code>node</code>'s grand parent.
   */
  public static final void replaceParent(Node node) {
    Node parent = node.getParentNode();
    // node is detached before the replacement so it can take the place of its own parent. The
    // parent is dropped together with its remaining children. A grandparent is required.
    node = parent.removeChild(node);
    parent.getParentNode().replaceChild(node, parent);
  }

  /**
   * Returns the first descendant of <code>node</code>, which contains the
   * attribute-name/value pair as specified by the <code>attributeName</code>
   * and the <code>attributeValue</code> parameters.
   *
   * @param node The node in which the descendants are searched.
   * @param attributeName The name of the searched attribute.
   * @param attributeValue The value of the searched attribute.
   * @param caseSensitive Defines, if the case of the attribute value matters.
   * @return The desired descendant or <i>null</i>, if either
   *   <code>node</code> is <i>null</i> or <code>attributeName</code> is
   *   <i>null</i>.
   */
  public static final Node getDescendantByAttribute(Node node, String attributeName, String attributeValue, boolean caseSensitive) {
    if (node != null && attributeName != null) {
      TreeWalker walker = new TreeWalker(node);
      Node searchNode = walker.node;
      // Walks the subtree of node until the walker returns to it
      while (searchNode != node || walker.getLastDirection() != 3) {
        // getAttribute with a null default yields null for missing attributes and non-elements.
        // These match only when attributeValue is null.
        if (StringToolkit.stringEquals(getAttribute(searchNode, attributeName, null, caseSensitive), attributeValue, caseSensitive)) { return searchNode; }
        do {
          searchNode = walker.next(0);
        } while (searchNode != node && walker.getLastDirection() == 3);
      }
    }
    return null;
  }

  /**
   * Returns the first descendant node of the given node that has the nodeValue
   * specified. If <code>node</code> is <i>null</i> or <code>value</code> is
   * <i>null</i>, <i>null</i> is returned.
   *
   * @param node The node in which the descendants are searched.
   * @param value The value of the searched node.
   * @param caseSensitive Defines, if the case of the value matters.
   * @return The desired descendant or <i>null</i>.
   */
  public static final Node getDescendantByValue(Node node, String value, boolean caseSensitive) {
    if (node != null && value != null) {
      TreeWalker walker = new TreeWalker(node);
      Node searchNode = walker.node;
      // Walks the subtree of node until the walker returns to it
      while (searchNode != node || walker.getLastDirection() != 3) {
        if (StringToolkit.stringEquals(searchNode.getNodeValue(), value, caseSensitive)) { return searchNode; }
        do {
          searchNode = walker.next(0);
        } while (searchNode != node && walker.getLastDirection() == 3);
      }
    }
    return null;
  }

  /**
   * Returns the nearest ancestor of <code>node</code> eligible by the local
   * name specified. If <code>node</code> is <i>null</i> or
   * <code>ancestorName</code> is <i>null</i>, <i>null</i> is returned.
   * <p />
   * For the local names to match, each ancestor's name is converted to its local
   * name before both are compared.
   *
   * @param node The child node.
   * @param ancestorName The eligible local name.
   * @param caseSensitive Defines, if the case of the name matters.
   */
  public static final Node getAncestorByName(Node node, String ancestorName, boolean caseSensitive) {
    if (node != null && ancestorName != null) {
      while ((node = node.getParentNode()) != null) {
        if (StringToolkit.stringEquals(node.getLocalName(), ancestorName, caseSensitive)) { return node; }
      }
    }
    return null;
  }

  public static final Node getAncestorByName(Node node, String[] ancestorNames, boolean caseSensitive, boolean inclusive) {
    if (node != null && ancestorNames != null) {
      if (!inclusive) {
        node = node.getParentNode();
      }
      while (node != null) {
        String nodeName = node.getLocalName();
        for (int i = 0; i < ancestorNames.length; i++) {
          if (StringToolkit.stringEquals(nodeName, ancestorNames[i], caseSensitive)) { return node; }
        }
        node = node.getParentNode();
      }
    }
    return null;
  }

  /**
   * Checks, wether an ancestor of <code>node</code> is eligible by the
   * local name specified.
   * <p />
   * For the local names to match, each ancestor's name is converted to its local
   * name before both are compared.
   *
   * @param node The child node.
   * @param ancestorName The eligible local name.
   * @param caseSensitive Defines, if the case of the name matters.
   */
  public static final boolean hasAncestor(Node node, String ancestorName, boolean caseSensitive) {
    return getAncestorByName(node, ancestorName, caseSensitive) != null;
  }

  /**
   * Returns <i>true</i>, if the <code>ancestor</code> is an ancestor of the
   * <code>child</code>. If <code>ancestor</code> is <i>null</i>,
   * <i>false</i> is returned.
   */
  public static boolean hasAncestorNode(Node child, Node ancestor) {
    return hasAncestorNode(child, ancestor, false);
  }

  /**
   * Returns <i>true</i>, if the <code>ancestor</code> is an ancestor of the
   * <code>child</code>. If <code>ancestor</code> is <i>null</i>,
   * <i>false</i> is returned. Optionally, <code>child</code> may be
   * accepted as a valid ancestor.
   */
  public static final boolean hasAncestorNode(Node child, Node ancestor, boolean inclusive) {
    if (child != null && ancestor != null) {
      // With inclusive set, child counts as its own ancestor.
      if (inclusive && child == ancestor) { return true; }
      // A childless ancestor cannot contain child, so the walk up is skipped.
      if (ancestor.hasChildNodes()) {
        while ((child = child.getParentNode()) != null) {
          if (child == ancestor) { return true; }
        }
      }
    }

    return false;
  }

  /**
   * Returns the first ancestor element of <code>node</code> which contains an
   * attribute <code>attributeName</code>. An optional
   * <code>attributeValue</code> comparator may be specified.
   * <p />
   * TODO Check sensitivity of <code>attributeName</code>.
   * TODO Update method's signature with case sensitivity parameter.
   * TODO Allow for namespace.
   *
   * @param node The node which serves for the search.
   * @param attributeName The attribute name to be searched for.
   * @param attributeValue The case-insensitive value of the attribute as the
   *     second discriminator (optional).
   * @return The first ancestor matching the criteria or <i>null</i>.
   */
  public static final Node getAncestorWithAttribute(Node node, String attributeName, String attributeValue) {
    if (node != null && attributeName != null) {
      // The search starts at the parent, so node's own attributes are never examined.
      node = node.getParentNode();

      // Stops at the first non-element ancestor, such as the document, so the climb ends there.
      while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        Attr attribute = ((Element) node).getAttributeNode(attributeName);
        if (attribute != null) {
          // Only the value is compared case-insensitively. The attribute name is looked up as
          // given.
          if (attributeValue == null || attribute.getValue().equalsIgnoreCase(attributeValue)) { return node; }
        }
        node = node.getParentNode();
      }
    }
    return null;
  }

  /**
   * Checks, whether an ancestor of <code>node</code> contains an attribute
   * <code>attributeName</code>. An optional <code>attributeValue</code>
   * comparator may be specified.
   *
   * @param node The node which serves for the search.
   * @param attributeName The attribute to be searched for.
   * @param attributeValue The case-insensitive value of the attribute as the
   *     second discriminator (optional).
   * @return <i>true</i>, if such an ancestor exists, otherwise <i>false</i>.
   */
  public static final boolean hasAncestorWithAttribute(Node node, String attributeName, String attributeValue) {
    return getAncestorWithAttribute(node, attributeName, attributeValue) != null;
  }

  /**
   * Returns the deepest common ancestor element of two nodes. The two nodes may
   * be equal, in which case they are the ancestors to themself.
   */
  public static final Node getCommonAncestorContainer(Node node1, Node node2) {
    if (node1 != node2) { // If the two nodes are equal, this is the youngest parent there is.
      // Difference of the depths of both nodes
      int depth2 = getNodeDepth(node2) - getNodeDepth(node1);

      // Align the nodes at the same level for comparison
      for (; depth2 < 0; depth2++) {
        node1 = node1.getParentNode();
      }
      for (; depth2 > 0; depth2--) {
        node2 = node2.getParentNode();
      }

      // Look for the first common parent of the node
      while (node1 != null && node1 != node2) {
        node1 = node1.getParentNode();
        node2 = node2.getParentNode();
      }
    }
    return node1;
  }

  /**
   * Returns the ancestor of <code>node</code> at the <code>depth</code>
   * specified. If <code>depth</code> is less than <i>1</i>, if
   * <code>node</code> is <i>null</i> or if <code>node</code> lies less deep
   * than <code>depth</code>, <i>null</i> is returned.
   *
   * @param node The child node.
   * @param depth The depth of the requested ancestor in the node tree.
   */
  public static final Node getNodeByDepth(Node node, int depth) {
    if (node != null && depth > 0) {
      // Turns the requested depth into the number of steps to climb. The root has depth 0, so
      // depth 0 can never be returned. For example, a node at depth 3 and a requested depth of 1
      // give two steps up.
      depth = getNodeDepth(node) - depth;
      if (depth < 0) { return null; }
      while (depth-- > 0) {
        node = node.getParentNode();
      }
      return node;
    }
    return null;
  }

  /**
   * Returns the owner document of the node specified, or the document node itself.
   * @return the owner document of <code>node</code>. If <code>node</code>
   *   is <i>null</i>, <i>null</i> is returned.
   */
  public static final Document getOwnerDocument(Node node) {
    if (node != null) {
      return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }
    return null;
  }

  public static final DocumentRange getDocumentRange(Node node) {
    Document document = getOwnerDocument(node);
    if (document instanceof DocumentRange) { return (DocumentRange) document; }
    return null;
  }

  /**
   * Returns the document element of the document of <code>node</code>.
   */
  public static final Element getDocumentElement(Node node) {
    Document document = getOwnerDocument(node);
    if (document != null) { return document.getDocumentElement(); }
    return null;
  }

  /**
   * Returns the child of <code>ancestor</code> on the path to <code>node</code>.
   *
   * @param node The child node.
   * @param ancestor The ancestor node.
   * @param inclusive Defines, if <code>node</code> itself is returned when it
   *     is a direct child of <code>ancestor</code>.
   * @return The child of <code>ancestor</code> which contains <code>node</code>.
   *     If <code>ancestor</code> is <i>null</i> or not an ancestor of
   *     <code>node</code>, <i>null</i> is returned.
   */
  public static final Node getAncestorChild(Node node, Node ancestor, boolean inclusive) {
    if (node != null && ancestor != null && node != ancestor) {
      Node parent = node.getParentNode();
      // A direct child of ancestor is returned only when inclusive is set. Otherwise the result is
      // null.
      if (parent == ancestor) { return inclusive ? node : null; }
      while (parent != null) {
        Node grandParent = parent.getParentNode();
        // Returns the node on the path from node whose parent is ancestor. The result is null once
        // the root is passed without meeting ancestor.
        if (grandParent != null && (grandParent == ancestor)) { return parent; }
        parent = grandParent;
      }
    }
    return null;
  }

  /**
   * Checks for the equality of the namespaceUri and the localName of the attribute.
   */
  public static final boolean isAttribute(Attr attribute, String namespaceUri, String localName, boolean caseSensitive) {
    if (attribute != null) {
      String namespaceURI = attribute.getNamespaceURI();
      // An attribute without a namespace matches whatever namespaceUri is asked for. A namespaced
      // one must match exactly, and a null namespaceUri is then not matched.
      return (namespaceURI == null || namespaceURI.equals(namespaceUri)) && StringToolkit.stringEquals(getLocalName(attribute), localName, caseSensitive);
    }
    return false;
  }

  public static final Attr getAttributeNS(Node node, String namespaceUri, String localName, boolean caseSensitive) {
    if (node != null && node.hasAttributes()) {
      NamedNodeMap attributes = node.getAttributes();
      int length = attributes.getLength();
      Attr attribute;
      for (int i = 0; i < length; i++) {
        attribute = (Attr) attributes.item(i);
        if (isAttribute(attribute, namespaceUri, localName, caseSensitive)) { return attribute; }
      }
    }
    return null;
  }

  /**
   * Returns the attribute object of <code>node</code> for a given attribute
   * name, matching the attribute' qualified name to the name specified
   * and comparing both based on the caseSensitive parameter.
   * <p />
   * If the presented <code>name</code> is <i>null</i> or <code>node</code>
   * is either <i>null</i> or no element or hasNoAttributes, <i>null</i> is
   * returned.
   */
  public static final Attr getAttribute(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null && node.getNodeType() == Node.ELEMENT_NODE && node.hasAttributes()) {
      // Without caseSensitive, qualified names are compared by scanning the map. Otherwise the
      // lookup goes through getAttributeNode.
      if (!caseSensitive) {
        NamedNodeMap attributes = node.getAttributes();
        int length = attributes.getLength();
        for (int i = 0; i < length; i++) {
          Node attribute = attributes.item(i);
          if (StringToolkit.stringEquals(attribute.getNodeName(), name, caseSensitive)) { return (Attr) attribute; }
        }
      } else {
        return ((Element) node).getAttributeNode(name);
      }
    }
    return null;
  }

  /**
   * Sets the attribute <code>name</code> of <code>node</code> explicitly
   * to the <code>value</code> specified.
   * <p />
   * If either of <code>node</code>, <code>name</code> or <code>value</code>
   * is <i>null</i>, nothing happens.
   */
  public static final void setAttribute(Node node, String name, String value, boolean caseSensitive) {
    if (node != null && name != null && value != null) {
      // Updates an existing attribute in place when one matches. Otherwise a new one is created
      // with exactly the given name.
      Attr attribute = getAttribute(node, name, caseSensitive);
      if (attribute != null) {
        attribute.setNodeValue(value);
      } else if (node.getNodeType() == Node.ELEMENT_NODE) {
        ((Element) node).setAttribute(name, value);
      }
    }
  }

  /**
   * Sets the namespace-qualified attribute <code>localName</code> of
   * <code>node</code> explicitly to the <code>value</code> specified.
   * <p />
   * If <code>node</code> is no element or either of <code>localName</code>
   * or <code>value</code> is <i>null</i>, nothing happens.
   */
  public static final void setAttributeNS(Node node, String namespaceUri, String localName, String value, boolean caseSensitive) {
    if (node.getNodeType() == Node.ELEMENT_NODE && localName != null && value != null) {
      ((Element) node).setAttributeNS(namespaceUri, localName, value);
    }
  }

  /**
   * Returns the attribute value of <code>node</code> for a given attribute
   * name, matching the attribute' qualified name to the name specified
   * and comparing both based on the caseSensitive parameter.
   * <p />
   * If either of <code>node</code> or <code>name</code> is <i>null</i> or
   * no such attribute exists, the <code>defaultValue</code> is returned.
   *
   * @param node The node from where the attribute is requested.
   * @param name The name of the attribute to be searched for.
   * @param defaultValue The value of the attribute to be returned, iff no
   *   suitable attribute exists.
   * @param caseSensitive Defines, if the case of the name matters.
   * @return The value of the attribute or the <code>defaultValue</code>.
   */
  public static final String getAttribute(Node node, String name, String defaultValue, boolean caseSensitive) {
    if (node != null && name != null) {
      Attr attribute = getAttribute(node, name, caseSensitive);
      if (attribute != null) {
        String value = attribute.getNodeValue();
        // A present attribute with a null value yields "" rather than defaultValue. This keeps
        // "present" distinguishable from "missing".
        return value == null ? "" : value;
      }
    }
    return defaultValue;
  }

  /**
   * Removes the attribute of the <code>node</code>, which matches
   * the name specified.
   * <p />
   * If either of <code>node</code> or <code>name</code>
   * is <i>null</i> or <code>node</code> is no element,
   * nothing happens.
   */
  public static final void removeAttribute(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null) {
      Attr a = getAttribute(node, name, caseSensitive);
      if (a != null) {
        // Removes through the owner element, so an attribute without an owner is left alone.
        Element owner = a.getOwnerElement();
        if (owner != null) {
          owner.removeAttributeNode(a);
        }
      }
    }
  }

  public static final void removeAttributeNS(Node node, String namespaceUri, String localName, boolean caseSensitive) {
    if (node.getNodeType() == Node.ELEMENT_NODE && localName != null) {
      ((Element) node).removeAttributeNS(namespaceUri, localName);
    }
  }

  /**
   * Removes all attributes from <code>node</code>, if node is an element.
   */
  public static final void removeAllAttributes(Node node) {
    if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
      Element element = (Element) node;
      NamedNodeMap attributes = element.getAttributes();
      // Removes attributes from the last to the first because the attribute map is live. Going
      // forward would shift the indexes and skip every other entry.
      for (int i = attributes.getLength() - 1; i >= 0; i--) {
        element.removeAttributeNode((Attr) attributes.item(i));
      }
    }
  }

  /**
   * Returns the integer value of an attribute specified. If either of
   * <code>node</code> or <code>attributeName</code> is <i>null</i>, the default
   * value is returned. If the attribute specified does not contain an integer
   * compatible value, the default value is returned. If the value is less than
   * the boundary value, the boundary value is returned.
   * <p />
   * Use the boundaryValue to require for certain properties, for instance, to
   * be positive
   *
   * @param node The node to get the attribute from.
   * @param attributeName The name of the attribute to get the value from.
   * @param boundaryValue The lowest allowed value to be returned.
   * @param defaultValue The default value to be substituted, if no
   *     suitable value can be returned.
   * @return The value of the attribute, or the <code>defaultValue</code>,
   *     if either of the <code>node</code> or <code>attributeName</code> arguments
   *     is <i>null</i> or the value of the attribute specified is not
   *     integer compatible.
   */
  public static final int getIntAttribute(Node node, String attributeName, int boundaryValue, int defaultValue, boolean caseSensitive) {
    String value = getAttribute(node, attributeName, null, caseSensitive);
    if (value != null) {
      try {
        // Clamps the parsed value from below. For example, "-5" with boundary 0 gives 0.
        // Unparsable text such as "abc" gives defaultValue.
        return Math.max(boundaryValue, Integer.parseInt(value));
      } catch (Throwable t) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Returns the CSSStyleDeclaration, if <code>node</code> implements the
   * ElementCSSInlineStyle interface; otherwise returns <i>null</i>.
   *
   * @param node The node which may contain a CSS inline style.
   */
  public static final CSSStyleDeclaration getCSSInlineStyle(Node node) {
    if (node instanceof ElementCSSInlineStyle) { return ((ElementCSSInlineStyle) node).getStyle(); }
    return null;
  }

  /**
   * Sets the CSS property <code>name</code> to the <code>value</code> and
   * <code>priority</code> value specified.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   * @param value The value of the property as a CSS value text.
   * @param priority The priority of the property (e.g. <i>important</i> or
   *     an empty String).
   */
  public static final void setCSSInlineProperty(Node node, String name, String value, String priority) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        style.setProperty(name, value, priority);
      }
    }
  }

  /**
   * Adds a CSS value to the CSS property <code>name</code>.
   * If this value exists, no action takes place. If the value does not exist,
   * it is inserted at the end of the list of existing values.
   * <p />
   * This method fetches the existing CSS inline property.
   * <p />
   * This method is to be used, if it is necessary to have multiple values to be
   * set for a property. For instance, background-image or font-family properties
   * may have more than one value.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   * @param value The value of the property as a CSS value text.
   */
  public static final void addCSSInlineProperty(Node node, String name, String value) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        CSSValue cssValue = style.getPropertyCSSValue(name);
        if (!CSSToolkit.hasStringValue(cssValue, value, true)) {
          if (cssValue == null) {
            style.setProperty(name, value, null);
          } else {
            // The new value is appended after the existing CSS text, separated by a space. A value
            // already present is left as it is.
            style.setProperty(name, cssValue.getCssText() + " " + value, null);
          }
        }
      }
    }
  }

  /**
   * Returns the CSS <code>propertyName</code> as a String, or <i>null</i>
   * if the value is empty.
   * <p />
   * The priority is not returned.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   */
  public static final String getCSSInlinePropertyValue(Node node, String name) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        String value = style.getPropertyValue(name);
        // An empty property value is reported as null, the same as an absent property.
        if (value != null && value.length() > 0) { return value; }
      }
    }
    return null;
  }

  /**
   * Returns <i>true</i>, if the <code>node</code> has a CSS inline property
   * name, beeing of the CSS <code>value</code> specified. Otherwise, <i>
   * false</i> is returned.
   *
   * @param node The node which contains a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   * @param value The value of the property as a CSS value text.
   * @param caseSensitive Defines, if the spelling of <code>value</code>
   *     matters.
   */
  public static final boolean hasCSSInlinePropertyValue(Node node, String name, String value, boolean caseSensitive) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        return CSSToolkit.hasStringValue(style.getPropertyCSSValue(name), value, true);
      }
    }
    return false;
  }

  /**
   * Returns the CSS priority of <code>propertyName</code>.
   *
   * @param node The node from which to fetch the CSS property priority.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   */
  public static final String getCSSInlinePropertyPriority(Node node, String name) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        return style.getPropertyPriority(name);
      }
    }
    return null;
  }

  /**
   * Removes the complete CSS inline property <code>name</code> from the
   * CSS inline style of <code>node</code>.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the CSS inline property to be removed.
   */
  public static final void removeCSSInlineProperty(Node node, String name) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        style.removeProperty(name);
      }
    }
  }

  /**
   * Removes the <code>value</code> from the list of the CSS properties of
   * <code>name</code>. If there are no remaining properties, the property
   * itself is removed.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   * @param value The CSS value to be removed.
   */
  public static final void removeCSSInlineProperty(Node node, String name, String value) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
      if (style != null) {
        // The cast assumes the style returns its own CSSValueImpl objects. A null value passes the
        // cast and is rejected by hasStringValue before getCssText is reached.
        CSSValueImpl cssValue = (CSSValueImpl) style.getPropertyCSSValue(name);
        if (CSSToolkit.hasStringValue(cssValue, value, true)) {
          String newValue;
          int indexEnd = 0, indexBegin = 0;

          String oldValue = cssValue.getCssText();

          // Finds the first occurrence of the value which is delimited by spaces
          // or by the bounds of the text.
          do {
            // Finds the first occurrence of value that stands as a whole space-separated word. A
            // match inside a longer word is skipped, and the search resumes just after it. For
            // example, with oldValue "a ab b" and value "b", the match at index 3 is rejected
            // because 'a' precedes it. The search resumes at 4 and accepts index 5, which is
            // preceded by a space and ends at the text length 6.
            indexEnd = StringToolkit.indexOf(oldValue, indexBegin, value, true);
            indexBegin = indexEnd + value.length();
          } while (indexEnd != -1 &&
              ((indexEnd != 0 && oldValue.charAt(indexEnd - 1) != ' ') ||
              (indexBegin != oldValue.length() && oldValue.charAt(indexBegin) != ' ')));
          if (indexEnd != -1) {
            // Cuts the matched word out and trims the spaces around it. In the example above, "a
            // ab " becomes "a ab". If nothing is left, the whole property is removed instead of
            // being set to an empty value.
            newValue = (oldValue.substring(0, indexEnd) + oldValue.substring(indexEnd + value.length())).trim();
            if (newValue.length() > 0) {
              style.setProperty(name, newValue, null);
            } else {
              style.removeProperty(name);
            }
          }
        }
      }
    }
  }

  /**
   * Removes all CSS <code>values</code> from the list of the CSS properties of
   * <code>name</code>. If there are no remaining properties, the property
   * itself is removed.
   *
   * @param node The node which may contain a CSS inline style.
   * @param name The name of the property. This should not include a *- or _
   *     String.
   * @param values The CSS values to be removed.
   */
  public static void removeCSSInlineProperties(Node node, String name, String[] values) {
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        removeCSSInlineProperty(node, name, values[i]);
      }
    }
  }

  public static final void addClass(Node node, String addedClassName) {
    if (node instanceof ElementDOMClass) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      list.addClass(addedClassName);
    }
  }

  public static final void removeClass(Node node, String removedClassName) {
    if (node instanceof ElementDOMClass) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      list.removeClass(removedClassName);
    }
  }

  public static final void removeAllClasses(Node node) {
    if (node instanceof ElementDOMClass) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      list.removeAllClasses();
    }
  }

  public static final void removeAllClasses(Node node, String[] buttonClasses) {
    if (node instanceof ElementDOMClass && buttonClasses != null) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      // A list with no classes is left untouched, and the removals are skipped.
      if (list.getSize() > 0) {
        for (int i = 0; i < buttonClasses.length; i++) {
          list.removeClass(buttonClasses[i]);
        }
      }
    }
  }

  public static final Collection getClasses(Node node) {
    if (node instanceof ElementDOMClass) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      return list.getClasses();
    }
    return null;
  }

  /* DOM Custom Extension. */
  public static final boolean hasClass(Node node, String className) {
    if (node instanceof ElementDOMClass) {
      ClassList list = ((ElementDOMClass) node).getClassList();
      return list.hasClass(className);
    }
    return false;
  }

  public static final String[] getClassArray(Node node) {
    if (node instanceof PSVIElementNSImplExt) {
      return ((PSVIElementNSImplExt) node).getClassList().toArray();
    }
    return null;
  }

  public static final boolean isElementNode(Node node) {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE;
  }

  public static final boolean isTextNode(Node node) {
    return node != null && node.getNodeType() == Node.TEXT_NODE;
  }

  public static final boolean isCommentNode(Node node) {
    return node != null && node.getNodeType() == Node.COMMENT_NODE;
  }

  public static final boolean isCDATANode(Node node) {
    return node != null && node.getNodeType() == Node.CDATA_SECTION_NODE;
  }

  public static final boolean isProcessingInstruction(Node node) {
    return node != null && node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
  }

  public static final boolean isDocumentFragment(Node node) {
    return node != null && node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE;
  }

  /**
   * Returns <i>true</i> iff the <code>node</code> specified is not <i>
   * null</i> and of either <code>Node.TEXT_NODE</code> or <code>
   * Node.CDATA_SECTION_NODE</code>.
   *
   * @param node The node to be tested.
   */
  public static final boolean isTextOrCDATANode(Node node) {
    if (node == null) { return false; }
    short type = node.getNodeType();
    return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
  }

  /**
   * Returns the index of <code>node</code> among its siblings. The first
   * sibling is 0. If <code>node</code> is <i>null</i>, <i>-1</i> is returned.
   */
  public static final int indexOf(Node node) {
    if (node != null) {
      int index = 0;
      Node sibling = node.getPreviousSibling();
      while (sibling != null) {
        // Counts previous siblings. This is linear in the node's position.
        index++;
        sibling = sibling.getPreviousSibling();
      }
      return index;
    }
    return -1;
  }

  public static final int getChildCount(Node node) {
    return node != null ? node.getChildNodes().getLength() : 0;
  }

  public static final boolean isOnlyChild(Node node) {
    // A root node without a parent is never an only child.
    return node != null && node.getParentNode() != null && node.getPreviousSibling() == null && node.getNextSibling() == null;
  }

  /**
   * Returns the amount of nodes that would be required to append the <code>
   * node</code> specified to anohter node.
   *
   * @return <i>0</i>, if <code>node</code> is <i>null</i>. If <code>node
   *     </code> is a document fragment, the number of children is returned.
   *     If <code>node</code> is of any other nodeType, <i>1</i> is
   *     returned.
   */
  public static final int getInsertionCount(Node node) {
    if (node != null) {
      // A fragment inserts its children, not itself. An empty fragment therefore counts as 0.
      return node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE ? getChildCount(node) : 1;
    }
    return 0;
  }

  /**
   * Returns the depth of a node in a node tree. A parentless root node has a
   * value of <i>0</i> and <i>null</i> has a value of <i>-1</i>.
   *
   * @param node The node for which the depth is to be determined.
   */
  public static final int getNodeDepth(Node node) {
    // Starts at -1 so that a parentless node ends at 0 and null stays at -1.
    int depth = -1;
    while (node != null) {
      node = node.getParentNode();
      depth++;
    }
    return depth;
  }

  /**
   * Serves to determine, if a certain <code>searchedNode</code> is from the
   * <code>parent</code>.
   * <p />
   * If the <code>searchedNode</code> is the <code>parent</code>, the
   * distance is 0. If the <code>searchedNode</code> is a direct child,
   * the distance is 1.
   * This method may be used as a request of how many generations a certain
   * node is a parent of another.
   * @return The distance from <code>searchedNode</code> to
   *   <code>parent</code> or <i>-1</i>, if no relation exists between the
   *   two.
   */
  public static final int getDistance(Node searchedNode, Node parent) {
    int distance = 0;
    while (searchedNode != null && searchedNode != parent) {
      searchedNode = searchedNode.getParentNode();
      distance++;
    }
    // Also returns 0 when both are null. It returns -1 when parent is not null and is never
    // reached.
    return searchedNode == parent ? distance : -1;
  }

  /**
   * Indicates wether the <code>node</code> specified resides by childeIndex <
   * <code>index</code>. The implementation decides by itself, wether the
   * nodeChain must be traversed from right-to-left or vice versa.
   *
   * @param node The node which resides by some index.
   * @param index The index to be compared with.
   * @return <i>true</i>, iff the index of <code>node</code> is smaller than
   *     <code>index</code>, otherwise <i>false</i>.
   */
  public static final boolean isNodeIndexSmaller(Node node, int index) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        int length = parent.getChildNodes().getLength();
        int i = 0;
        // Counts from whichever end of the child list is nearer to index, so at most about half
        // the siblings are visited. For example, with 10 children and index 3, it walks forward
        // from the first child. With index 7, it walks backward from the last child.
        if (index < length / 2) {
          for (Node child = parent.getFirstChild();
              child != node && i < index;
              child = child.getNextSibling()) {
            i++;
          }
          // The forward walk stops at node or after index steps. i is then below index only if
          // node was reached first.
          return i < index;
        } else {
          i = length - 1;
          for (Node child = parent.getLastChild();
              child != node && i >= index;
              child = child.getPreviousSibling()) {
            i--;
          }
          // The backward walk stops at node or once i has dropped below index. For example, with
          // 10 children, index 7 and node at position 8, the walk stops with i 8, and the result
          // is false.
          return i < index;
        }
      }
    }
    return false;
  }

  /**
   * Returns <i>true</i>, if <code>node</code> is a preceeding sibling of
   * <code>comparedNode</code> and therefore occurs before it in the normal
   * linear document order.
   * <p />
   * This information is useful to calculate the range order.
   * <p />
   * <code>comparedNode</code> and <code>node</code> must have the same parent,
   * otherwise, <i>false</i> is returned.
   */
  public static final boolean isEarlierNode(Node node, Node comparedNode) {
    // The arguments are swapped on purpose. compareSiblings(comparedNode, node) > 0 means node
    // precedes comparedNode. NOT_RELATED is negative, so unrelated nodes give false.
    return compareSiblings(comparedNode, node) > 0;
  }

  /**
   * Serves to determine if a certain <code>node</code> has occured
   * in the traversing node tree before a <code>comparedNode</code>.
   * <p />
   * <code>comparedNode</code> and <code>node</code> must have the same parent,
   * otherwise, <i>NotRelated</i> is returned.
   *
   * @return <i>-1</i>, if <code>comparedNode</code> seems to have occured later;
   *             <i>1</i>, if <code>comparedNode</code> seems to have occured before;
   *             <i>0</i>, if <code>comparedNode</code> and <code>node</code>
   *   are the same node;
   *             <i>NotRelated</i>, if <code>node</code>'s parent is not the
   *   same as <code>comparedNode</code>'s.
   *             <i>NotRelated</i>, if either of <code>node</code> or <code>
   *   comparedNode</code> is <i>null</i>.
   */
  public static final int compareSiblings(Node node, Node comparedNode) {
    if (node != null && comparedNode != null) {
      Node parent = node.getParentNode();
      // Only siblings under a common non-null parent are compared. Anything else yields
      // NOT_RELATED, which cannot collide with -1, 0 or 1.
      if (parent != comparedNode.getParentNode() || parent == null) { return NOT_RELATED; }
      if (node == comparedNode) { return 0; }
      // Walks forward from node. Reaching comparedNode means it comes later (-1). Running off the
      // end means it comes earlier (1).
      do {
        node = node.getNextSibling();
      } while (node != null && node != comparedNode);
      return node != null ? -1 : 1;
    }
    return NOT_RELATED;
  }

  public static final String getLocalName(Node node) {
    if (node != null) {
      // Falls back to the node name for nodes created without namespace support, whose local name
      // is null.
      String name = node.getLocalName();
      if (name != null) {
        return name;
      } else {
        return node.getNodeName();
      }
    }
    return null;
  }

  public static final boolean hasNameFromArray(Node node, String[] names, boolean caseSensitive) {
    return node != null && StringToolkit.contains(names, node.getLocalName(), caseSensitive);
  }

  /**
   * Query the current node and the given node if they have the equal node name.
   * Returns false if either node is null or the name is not equal.
   * @param orignalNode  original node
   * @param newNode  modified node
   * @return boolean equality of node names
   */
  public static final boolean isNodeNameEqual(Node orignalNode, Node newNode, boolean caseSensitive) {
    return orignalNode != null && newNode != null && StringToolkit.stringEquals(orignalNode.getNodeName(), newNode.getNodeName(), caseSensitive);
  }

  /**
   * Tests whether two nodes are similar, comparing names, namespaces,
   * attributes and values depending on the node type.
   * <p />
   * If <code>originalNode</code> or <code>modifiedNode</code> is <i>null</i>,
   * <i>false</i> is returned.
   *
   * @param originalNode The original node.
   * @param modifiedNode The node to be compared to the original node.
   * @param caseSensitive Defines, if both node values have to have the same
   *     case.
   *
   * @return <i>true</i>, if the nodes match, otherwise <i>false</i>.
   */
  public static final boolean isSimilarNode(final Node originalNode, final Node modifiedNode, boolean caseSensitive) {
    if (originalNode != null && modifiedNode != null) {
      if (originalNode == modifiedNode) { return true; }
      short type = originalNode.getNodeType();
      if (type == modifiedNode.getNodeType()) {
        if (type == Node.ELEMENT_NODE) {
          if (StringToolkit.stringEquals(originalNode.getLocalName(), modifiedNode.getLocalName(), caseSensitive)) {
            String namespaceUri = originalNode.getNamespaceURI(),
                namespaceUri2 = modifiedNode.getNamespaceURI();
            // Both null namespaces count as equal. Otherwise the namespaces are compared with the
            // same case rule as names.
            if ((namespaceUri == null && namespaceUri2 == null)
                || StringToolkit.stringEquals(namespaceUri, namespaceUri2, caseSensitive)) {
              boolean hasAttributes = originalNode.hasAttributes(),
                  hasAttributes2 = modifiedNode.hasAttributes();
              // Two elements with the same name and namespace and no attributes are similar. Child
              // nodes are never compared.
              if (!hasAttributes && !hasAttributes2) { return true; }
              if (hasAttributes && hasAttributes2) {
                NamedNodeMap a1 = originalNode.getAttributes(),
                    a2 = modifiedNode.getAttributes();
                int length = a1.getLength();
                if (length == a2.getLength()) {
                  // Attributes are compared regardless of order. Each attribute of the original
                  // needs some similar attribute in the modified node. Equal attribute counts are
                  // required first.
                  for (int i = 0; i < length; i++) {
                    Node a1Node = a1.item(i);
                    boolean matchFound = false;
                    for (int j = 0; j < length; j++) {
                      if (isSimilarNode(a1Node, a2.item(j), caseSensitive)) {
                        matchFound = true;
                        break;
                      }
                    }
                    if (!matchFound) { return false; }
                  }
                  return true;
                }
              }
            }
          }
        } else if (type == Node.ATTRIBUTE_NODE) {
          if (StringToolkit.stringEquals(originalNode.getLocalName(), modifiedNode.getLocalName(), caseSensitive)) {
            String namespaceUri = originalNode.getNamespaceURI(),
                namespaceUri2 = modifiedNode.getNamespaceURI();
            if ((namespaceUri == null && namespaceUri2 == null)
                || StringToolkit.stringEquals(namespaceUri, namespaceUri2, caseSensitive)) { return originalNode.
                  getNodeValue().equals(modifiedNode.getNodeValue());
            }
          }
        } else {
          // Node types not listed, such as documents or fragments, are never similar unless they
          // are the same object.
          if (type == Node.TEXT_NODE
              || type == Node.COMMENT_NODE
              || type == Node.CDATA_SECTION_NODE
              || type == Node.PROCESSING_INSTRUCTION_NODE) { return StringToolkit.stringEquals(originalNode.getNodeValue(), modifiedNode.getNodeValue(), caseSensitive); }
        }
      }
    }
    return false;
  }

  public static final boolean isSimilarNode(final Node originalNode, final Node modifiedNode) {
    return isSimilarNode(originalNode, modifiedNode, true);
  }

  /**
   * Returns the URI of the <code>node</code>.
   *
   * @param node The node in scope.
   * @return The absolute URI of the <code>node</code>, as far as it can be
   *     calculated by the underlying node implementation. May return <i>null</i>.
   */
  public static final String getBaseURI(Node node) {
    // The cast requires the node to be a NodeImpl. Other DOM implementations throw
    // ClassCastException.
    if (node != null) { return ((NodeImpl) node).getBaseURI(); }
    return null;
  }

  /**
   * Creates an array of nodes from the root of the node tree to the
   * <code>node</code> specified. The first node of the array is the root and
   * the last node is <code>node</code>.
   */
  public static final Node[] getPath(Node node) {
    return getPath(null, node);
  }

  /**
   * Creates an array of nodes from the <code>parent</code> to the
   * <code>child</code> specified.
   * The first index of the array is the child of <code>parent</code>
   * on the path from <code>parent</code> to <code>child</code>, and the last
   * node is the <code>child</code>. If <code>parent</code> is <i>null</i>,
   * the path starts at the root of the node tree.
   */
  public static final Node[] getPath(Node parent, Node child) {
    if (child != null) {
      // With parent null, the walk ends at null past the root. The distance is then depth + 1, so
      // the root is included in the path. With a real parent, parent itself is excluded. For
      // example, a node at depth 2 gives a three-element path from the root when parent is null.
      int distance = getDistance(child, parent);
      if (distance != -1) {
        // The array is filled from its end while climbing, so index 0 holds the node nearest to
        // parent.
        Node[] path = new Node[distance];
        for (int i = distance - 1; i >= 0; i--) {
          path[i] = child;
          child = child.getParentNode();
        }
        return path;
      }
    }
    return null;
  }

  /**
   * Evaluates an XPath expression and returns the result.
   *
   * @param contextNode The node from which the traversal is invoked.
   * @param expression The XPath expression to be evaluated.
   * @return The result of the evaluation.
   */
  public static final Object xpath(Node contextNode, String expression) throws Exception {
    return xpath(contextNode, expression, null);
  }

  /**
   * Evaluates an XPath expression and returns the result.
   *
   * @param contextNode The node from which the traversal is invoked.
   * @param expression The XPath expression to be evaluated.
   * @param pathUri Passed on to the XPath implementation.
   * @return The result of the evaluation.
   */
  public static final Object xpath(Node contextNode, String expression, String pathUri) throws Exception {
    return XpathApache.xpath(contextNode, expression, pathUri);
  }

  /**
   * Inserts <code>node</code> as the next sibling of <code>referenceNode</code>,
   * if both nodes are not <i>null</i>. If <code>referenceNode</code> is the
   * last child of its parent, <code>node</code> is added as the last child of
   * the parent.
   * <p />
   * If either of <code>referenceNode</code> or <code>node</code> is <i>null</i>,
   * or <code>referenceNode</code> has no parent, nothing is done.
   */
  public static final void insertAfter(Node referenceNode, Node node) {
    if (referenceNode != null && node != null) {
      Node parent = referenceNode.getParentNode();
      if (parent != null) {
        // A null next sibling, when referenceNode is last, makes insertBefore append.
        parent.insertBefore(node, referenceNode.getNextSibling());
      }
    }
  }

  /**
   * Inserts <code>node</code> into <code>parent</code> after the <code>
   * referenceNode</code>.
   * <p />
   * If either of <code>parent</code> or <code>node</code> is <i>null</i>,
   * nothing is done.
   * If <code>referenceNode</code> is <i>null</i>, the node is inserted as the
   * first child of <code>parent</code>. If <code>referenceNode</code> is the
   * youngest child of <code>parent</code>, <code>node</code> is inserted as the
   * last child of that parent.
   */
  public static final void insertAfter(Node referenceNode, Node parent, Node node) {
    if (parent != null && node != null) {
      if (referenceNode == null) {
        // A null referenceNode inserts at the front. This differs from insertBefore, where null
        // appends.
        parent.insertBefore(node, parent.getFirstChild());
      } else {
        parent.insertBefore(node, referenceNode.getNextSibling());
      }
    }
  }

  /**
   * Inserts <code>node</code> as the direct predecessor of <code>
   * referenceNode</code>, if both nodes are not <i>null</i>.
   * <p />
   * If either of <code>referenceNode</code> or <code>node</code> is <i>null</i>,
   * or <code>referenceNode</code> has no parent, nothing is done.
   */
  public static final void insertBefore(Node referenceNode, Node node) {
    if (referenceNode != null && node != null) {
      Node parent = referenceNode.getParentNode();
      if (parent != null) {
        parent.insertBefore(node, referenceNode);
      }
    }
  }

  /**
   * Inserts <code>node</code> into <code>parent</code> in front of the <code>
   * referenceNode</code>.
   * <p />
   * If either of <code>parent</code> or <code>node</code> is <i>null</i>, nothing is done.
   * If <code>referenceNode</code> is <i>null</i>, the node is appended as the
   * last child of <code>parent</code>.
   */
  public static final void insertBefore(Node referenceNode, Node parent, Node node) {
    if (parent != null && node != null) {
      if (referenceNode == null) {
        parent.appendChild(node);
      } else {
        parent.insertBefore(node, referenceNode);
      }
    }
  }

  /**
   * Inserts the <code>childNode</code> as the first child of <code>parent</code>.
   * If either of <code>parent</code> or <code>childNode</code> is <i>null</i>, nothing is done.
   */
  public static final void appendFirstChild(Node parent, Node childNode) {
    if (parent != null && childNode != null) {
      parent.insertBefore(childNode, parent.getFirstChild());
    }
  }

  /**
   * Inserts the <code>childNode</code> as the last child of <code>parent</code>.
   * If either of <code>parent</code> or <code>childNode</code> is <i>null</i>, nothing is done.
   *
   * @param parent The new parent node for <code>childNode</code>.
   * @param childNode The child node to become the last child of <code>parent</code>.
   */
  public static final void appendLastChild(Node parent, Node childNode) {
    if (parent != null && childNode != null) {
      parent.appendChild(childNode);
    }
  }

  /**
   * Inserts the <code>childNode</code> as a child of <code>parent</code>.
   * The <code>index</code> specifies a child, for which the <code>childNode</code>
   * is inserted in front of. If either of <code>parent</code> or <code>childNode</code> is
   * <i>null</i>, nothing is done. If <code>index</code> is not valid, the node is appended to
   * <code>parent</code> as the last child.
   */
  public static final void insertChild(Node parent, int index, Node childNode) {
    if (parent != null && childNode != null) {
      // item returns null for an out-of-range index, and insertBefore with a null reference
      // appends. This makes any invalid index append.
      parent.insertBefore(childNode, parent.getChildNodes().item(index));
    }
  }

  /**
   * Inserts <code>newParentNode</code> between <code>childNode</code> and its
   * former parent.
   * <p />
   * If either of <code>newParentNode</code> or <code>childNode</code> is null,
   * or <code>childNode</code> has no parent, nothing is done.
   *
   * @param childNode The child node being moved one level down the dom tree.
   * @param newParentNode The node serving as the new intermediate parent
   *     of <code>childNode</code>.
   */
  public static final void insertNewParent(Node childNode, Node newParentNode) {
    if (childNode != null && newParentNode != null) {
      Node grandParentNode = childNode.getParentNode();
      if (grandParentNode != null) {
        // The next sibling is captured before childNode is moved under the new parent. If
        // childNode was the last child, it is null, and insertBefore then appends.
        Node nextSibling = childNode.getNextSibling();
        newParentNode.appendChild(childNode);
        grandParentNode.insertBefore(newParentNode, nextSibling);
      }
    }
  }

  /**
   * Removes a <code>node</code> from the node tree. If <code>node</code> is <i>
   * null</i>, nothing happens.
   *
   * @param node The node to be removed.
   */
  public static final void remove(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        parent.removeChild(node);
      }
    }
  }

  /**
   * Removes a <code>node</code> from the node tree and re-inserts all children
   * into its <code>parent</code> at its position. If <code>node</code> is <i>null</i>
   * or has no parent, nothing happens.
   *
   * @param node The node to be removed.
   */
  public static final void removeNodeWithoutChildren(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        Node child = node.getFirstChild();
        while (child != null) {
          // Each child is moved in front of node, one at a time, so the original child order is
          // kept. node is removed only after it is empty.
          parent.insertBefore(node.removeChild(child), node);
          child = node.getFirstChild();
        }
        parent.removeChild(node);
      }
    }
  }

  /**
   * Removes a child at a given <code>index</code> from the parent <code>node
   * </code>.
   * <p />
   * If no child exists at <code>index</code>, noting happens.
   *
   * @param parentNode The parent node being deprived of a child.
   * @param index The index of the child to be removed.
   */
  public static final void removeChild(Node parentNode, int index) {
    if (parentNode != null) {
      Node child = parentNode.getChildNodes().item(index);
      if (child != null) {
        parentNode.removeChild(child);
      }
    }
  }

  /**
   * Removes all children from the node specified.
   * If <code>parentNode</code> is <i>null</i>, nothing happens.
   *
   * @param parentNode The node whose children to be removed.
   */
  public static final void removeAllChildren(Node parentNode) {
    if (parentNode != null) {
      while (parentNode.hasChildNodes()) {
        // Always takes the first child, because removal shifts the remaining children forward.
        parentNode.removeChild(parentNode.getFirstChild());
      }
    }
  }

  /**
   * Removes all descendants from the node specified, depth first.
   * If <code>parentNode</code> is <i>null</i>, nothing happens.
   *
   * @param parentNode The node whose descendants to be removed.
   */
  public static final void removeAllDescendants(Node parentNode) {
    if (parentNode != null) {
      while (parentNode.hasChildNodes()) {
        Node firstChild = parentNode.getFirstChild();
        if (firstChild.hasChildNodes()) {
          // Empties each child's subtree before detaching the child itself, so every descendant is
          // removed individually.
          removeAllDescendants(firstChild);
        }
        parentNode.removeChild(firstChild);
      }
    }
  }

  /**
   * Renames the <code>node</code>'s node name to the <code>
   * name</code> specified and keeps the old namespace intact.
   * <p>
   * If one of <code>node</code> or <code>name</code> is <i>null</i> nothing
   * happens. <code>node</code> may be of any type.
   * <p>
   * In a document without namespace-awareness, the namespace uri is allways <i>
   * null</i> and therefore, the value is kept <i>null</i>.
   * <p>
   * This method is a wrapper for
   * <code>DocumentImpl.renameNode(Node node, String namespaceUri, String name)
   * </code>.
   *
   * @param name The new node name.
   */
  public static final void renameNode(Node node, String name) {
    if (node != null) {
      rename(node, node.getNamespaceURI(), name);
    }
  }

  /**
   * Renames the <code>node</code>'s node name to the prefix
   * and local name specified and resets the namespace.
   * <p>
   * If <code>node</code> is <i>null</i> nothing happens. </p><p> <code>node
   * </code> may be of any type.
   * <p>
   * This method is a wrapper for
   * <code>DocumentImpl.renameNode(Node node, String namespaceUri, String name)
   * </code>.
   *
   * @param name The new node name.
   * @param namespaceUri The new namespace uri.
   */
  public static final void renameNode(Node node, String namespaceUri, String name) {
    rename(node, namespaceUri, name);
  }

  /**
   * Peforms the same functions as the <code>renameNode</code> method but
   * returns the renamed node object instead of <i>void</i>.
   *
   * @return The reference to the renamed <code>node</code> if successfull,
   *     otherwise <i>null</i>.
   */
  public static final Node rename(Node node, String name) {
    if (node != null) {
      return rename(node, node.getNamespaceURI(), name);
    }
    return null;
  }

  /**
   * Performs the same functions as the <code>renameNode</code> method but
   * returns the renamed node object instead of <i>void</i>.
   *
   * @return The reference to the renamed <code>node</code> if successfull,
   *     otherwise <i>null</i>.
   */
  public static final Node rename(Node node, String namespaceUri, String name) {
    // The owner document must be a DocumentImpl. A Document node itself has a null owner document
    // and fails here.
    if (node != null && name != null) { return ((DocumentImpl) node.getOwnerDocument()).renameNode(node,
          namespaceUri,
          name); }
    return null;
  }

  /**
   * Replaces the content of a node with the textual content specified.
   * If <code>parent</code> or <code>value</code> is <i>null</i>, nothing happens.
   *
   * @param parent The node whose content is replaced.
   * @param value The new text content for the node.
   */
  public static final void setTextContent(Node parent, String value) {
    if (parent != null && value != null) {
      ((NodeImpl) parent).setTextContent(value);
    }
  }

  /**
   * Returns the text content of a node.
   *
   * @param node The node whose text content is requested.
   * @return The text content of <code>node</code>. If <code>node</code> is
   *     <i>null</i>, an empty String is returned.
   */
  public static final String getTextContent(Node node) {
    if (node != null) { return ((NodeImpl) node).getTextContent(); }
    return "";
  }

  /**
   * Returns wether <code>node</code> has a text content or not.
   *
   * @param node The node whose text content is checked.
   * @return <i>true</i>, if <code>getTextContent(node)</code> returns some
   *     non-empty String, otherwise <i>false</i>.
   */
  public static final boolean hasTextContent(Node node) {
    return !StringToolkit.isEmpty(DOMToolkit.getTextContent(node));
  }

  /**
   * Returns the node values of a node and all its descendants as a
   * concatenated String. Includes comments and PIs.
   *
   * @param node The node whose content is collected.
   * @return A String representation of the node values. If no node value
   *     exists, an empty String is returned.
   */
  public static final String getFullTextContent(Node node) {
    StringBuffer nodeValue = new StringBuffer();
    appendTextContent(node, nodeValue);
    return nodeValue.toString();
  }

  /**
   * A helper method which appends hierarchically structured node values to
   * a StringBuffer, the values of the descendants before the value of the node.
   *
   * @param node The node whose values are appended.
   * @param textContent The buffer to append to.
   */
  private static final void appendTextContent(final Node node, final StringBuffer textContent) {
    // Children are appended before the node's own value, in document order. Element nodes
    // contribute only through their descendants, since their value is null. Comments and
    // processing instructions are included.
    Node child = node.getFirstChild();
    while (child != null) {
      appendTextContent(child, textContent);
      child = child.getNextSibling();
    }
    String value = node.getNodeValue();
    if (value != null) {
      textContent.append(value);
    }
  }

  /**
   * Returns a document fragment containing all children of the parent node.
   * The content is removed from the parent node.
   * If the node has no children, an empty document fragment is returned.
   *
   * @param node The Node from which the children are requested.
   * @return A documentFragment representation of the children of <code>node
   *     </code>.
   */
  public static final DocumentFragment extractChildren(Node node) {
    if (node != null) {
      Document document = getOwnerDocument(node);
      if (document != null) {
        DocumentFragment fragment = document.createDocumentFragment();
        // appendChild moves the first child each time, so the loop drains node. A node without
        // children yields an empty fragment.
        while (node.hasChildNodes()) {
          fragment.appendChild(node.getFirstChild());
        }
        return fragment;
      }
    }
    return null;
  }

  /**
   * Searches for the declared namespace URI associated with prefix. This
   * method searches for an attribute with a name equal to "xmlns:" +
   * prefix or , if prefix is <i>null</i>, to "xmlns",
   * and returns its value. If a namespace URI declaration is not found
   * in the current node, this method searches in the ancestors of this node.
   * @param node The node for which a namespace URI declaration is to be
   *   resolved.
   * @return the namespace URI associated with the prefix or <i>null</i>, if none
   *   can be found.
   */
  public static final String lookupNamespaceURIDecl(Node node, String prefix) {
    while (node != null) {
      String uri = findNamespaceUriDecl(node, prefix);
      if (uri != null) { return uri; }
      node = node.getParentNode();
    }
    return null;
  }

  private static final String findNamespaceUriDecl(final Node node, String prefix) {
    if (node.hasAttributes()) {
      NamedNodeMap map = node.getAttributes();
      int length = map.getLength();
      if (prefix == null) {  // Find xmlns
        for (int i = 0; i < length; i++) {
          Node nspaceNode = map.item(i);
          String namespace = nspaceNode.getNamespaceURI();
          // The default declaration is matched by its full node name "xmlns". Prefixed
          // declarations are matched by their prefix "xmlns" and the local name.
          if (namespace != null && namespace.equals(W3_XMLNS_URI) &&
              nspaceNode.getNodeName().equals("xmlns")) {
            return nspaceNode.getNodeValue();
          }
        }
      } else {  // Find prefix
        for (int i = 0; i < length; i++) {
          Node nspaceNode = map.item(i);
          String namespace = nspaceNode.getNamespaceURI();
          if (namespace != null && namespace.equals(W3_XMLNS_URI)) {
            String name = nspaceNode.getPrefix();
            if (name != null && name.equals("xmlns") &&
                nspaceNode.getLocalName().equals(prefix)) {
              return nspaceNode.getNodeValue();
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Searches for a declared prefix associated with
   * the namespaceURI. Traverses all ancestors of this node until a prefix is
   * found.
   * @param node The node for lookup the prefix declaration.
   * @param namespace The namespace for which the prefix is to be associated
   *   with.
   * @return The associated prefix or <i>null</i>, if not found.
   */
  public static final String lookupPrefixDecl(Node node, String namespace) {
    while (node != null) {
      String prefix = findPrefixDecl(node, namespace);
      if (prefix != null) { return prefix; }
      node = node.getParentNode();
    }
    return null;
  }

  private static final String findPrefixDecl(final Node node, final String namespace) {
    if (node.hasAttributes()) {
      NamedNodeMap map = node.getAttributes();
      int length = map.getLength();
      for (int i = 0; i < length; i++) {
        Node attribute = map.item(i);
        String prefix = attribute.getNamespaceURI();
        if (prefix != null && prefix.equals(W3_XMLNS_URI)) {
          String nodeName = attribute.getNodeName();
          // For an unprefixed default declaration, the returned local name is "xmlns" itself, not
          // an empty prefix.
          if (nodeName.equals(W3_XMLNS_PREFIX)) {
            // getNodeValue is called on the declaration attribute, and namespace may be null.
            // equals then simply yields false.
            if (attribute.getNodeValue().equals(namespace)) { return attribute.getLocalName(); }
          } else {
            prefix = attribute.getPrefix();
            if (prefix != null && prefix.equals(W3_XMLNS_PREFIX) && attribute.getNodeValue().equals(namespace)) { return attribute.getLocalName(); }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the namespace URI of <code>node</code> or, if it has none, of
   * its nearest ancestor which has a namespace URI. For a document node, the
   * namespace URI of the document element is returned.
   *
   * @param node The node whose namespace URI is requested.
   * @return The namespace URI or <i>null</i>.
   */
  public static final String lookupNamespaceURI(Node node) {
    if (node == null) { return null; }
    // For a document node, this throws if the document has no document element.
    if (node.getNodeType() == Node.DOCUMENT_NODE) { return ((Document) node).getDocumentElement().getNamespaceURI(); }
    String namespace = null;
    // Climbs until some node reports a namespace URI. Null is returned only when the chain runs
    // out.
    do {
      namespace = node.getNamespaceURI();
      node = node.getParentNode();
    } while (node != null && namespace == null);
    return namespace;
  }

  /**
   * Creates a qualified name concatenated name, valid for attributes or elements.
   *
   * @param prefix The prefix for the namespace.
   * @param localName The local name of the node or attribute.
   * @return <code>prefix:localName</code>, or <code>localName</code> if
   *   either part has no content.
   */
  public final static String createQualifiedName(String prefix, String localName) {
    // A prefix is added only when both parts have content. Otherwise localName is returned
    // unchanged, even if it is empty or null.
    return StringToolkit.hasContent(prefix) &&
        StringToolkit.hasContent(localName) ?
        prefix + ":" + localName : localName;
  }

  /**
   * Creates a new <code>Element</code> object similar to
   * <code>Document.createElementNS</code> but uses the information about
   * namespace and prefixes.
   * If <code>namespaceUri</code> is <i>null</i>, the namespace registered
   * for the <code>parent</code> is used.
   * If no prefix is declared for <code>namespaceUri</code>, a new
   * prefix with a value of <code>defaultPrefix</code> or
   * <code>defaultPrefix + lowest nonexisting index</code>
   * is created. If <code>defaultPrefix</code> is empty, "NS" is used.
   *
   * @param parent The parent of the new node.
   * @param elementName The name of the element.
   * @return The reference of the generated element.
   */
  public static final Element createElementNS(Node parent,
                                            String elementName,
                                            String namespaceUri,
                                            String defaultPrefix) {
    Document document = getOwnerDocument(parent);
    if (document != null) {
      if (namespaceUri == null) {
        // Without a namespace, the element takes the namespace of the parent or its nearest
        // namespaced ancestor.
        return document.createElementNS(lookupNamespaceURI(parent), elementName);
      } else {
        String prefix = resolvePrefix(parent, namespaceUri, defaultPrefix);
        if (prefix != null) {
          return document.createElementNS(namespaceUri, createQualifiedName(prefix, elementName));
        }
      }
    }
    return null;
  }

  private static final String resolvePrefix(Node node, String namespace, String defaultPrefix) {
    if (node == null || namespace == null) { return null; }
    // An existing declaration for the namespace wins, so no new prefix is invented when one is
    // already in scope.
    String prefix = lookupPrefixDecl((NodeImpl) node, namespace);
    if (prefix != null) { return prefix; }
    // Tries defaultPrefix first, or "NS" when it is empty, then appends 1, 2, … until a prefix is
    // undeclared on node and its ancestors. For example, if "NS" and "NS1" are both declared, the
    // result is "NS2". The loop ends only by returning.
    if (StringToolkit.isEmpty(defaultPrefix)) { defaultPrefix = "NS"; }
    if (DOMToolkit.lookupNamespaceURIDecl(node, defaultPrefix) == null) { return defaultPrefix; }
    StringBuffer buffer = new StringBuffer();
    for (int i = 1; true; i++) {
      buffer.setLength(0);
      buffer.append(defaultPrefix);
      buffer.append(i);
      prefix = buffer.toString();
      String nspace = DOMToolkit.lookupNamespaceURIDecl(node, prefix);
      if (nspace == null) { return prefix; }
    }
  }

  /**
   * Recursively searches <code>node</code> and all its descendants and
   * replaces the <code>oldNamespace</code> with the <code>newNamespace</code>.
   * <p>
   * This method is a  wrapper for the
   * <code>changeNamespace(Node node, String newNamespace, String oldNamespace, boolean deep)</code>
   * method.
   * <p>
   * Only elements are influenced.
   *
   * @param node The node which is to be traversed.
   * @param newNamespace The new namespace.
   * @param oldNamespace The old namespace.
   */
  public static final void importNamespace(Node node, String newNamespace, String oldNamespace) {
    changeNamespace(node, newNamespace, oldNamespace, true);
  }

  /**
   * Replaces the <code>oldNamespace</code> of <code>node</code> and,
   * if <code>deep</code> is <i>true</i>, of all its descendants with
   * the <code>newNamespace</code>.
   * <p />
   * If <code>node</code> specified is null, <code>null</code> is returned.
   * <p />
   * Only elements are influenced.
   *
   * @param newNamespace The new namespace.
   * @param oldNamespace The old namespace.
   * @param deep Defines, if a deep replacement shall occur.
   * @return The <code>Node</code>, in which the exchange took place.
   */
  public static final Node changeNamespace(Node node, String newNamespace, String oldNamespace, boolean deep) {
    Node node2 = node;
    if (node2 != null) {
      if (node2.getNodeType() == Node.ELEMENT_NODE) {
        String namespaceUri = node2.getNamespaceURI();
        // Renames only elements whose namespace equals oldNamespace, null included, and skips them
        // when it already equals newNamespace.
        if (SystemToolkit.objectEquals(namespaceUri, oldNamespace) && !SystemToolkit.objectEquals(namespaceUri, newNamespace)) {
          // Continues with the node returned by rename, so the deep pass descends into the renamed
          // node's children. A failed rename returns null, which the deep check would then
          // dereference.
          node2 = rename(node2, newNamespace, node2.getNodeName());
        }
      }
      if (deep && node2.hasChildNodes()) {
        Node child;
        // The next sibling is read before recursing because rename may hand back a different node
        // in place of child. Reading it afterwards could lose the rest of the sibling chain.
        Node nextChild = node2.getFirstChild();
        while (nextChild != null) {
          child = nextChild;
          nextChild = child.getNextSibling();
          changeNamespace(child, newNamespace, oldNamespace, true);
        }
      }
    }
    return node2;
  }

  /**
   * Declares the namespace uri mapping to the prefix as an xmlns attribute
   * of <code>node</code>.
   * <p>
   * This method is a wrapper for the <code>setAttributeNS(Node node,
   * String namespaceUri, String localName, String value, boolean caseSensitive)</code>
   * method</p><p> If <code>node</code>, <code>namespaceUri</code> or
   * <code>prefix</code> are <i>null</i>, nothing is done.
   *
   * @param namespaceUri The namespace in the form defined in the XML schema.
   * @param prefix The unique prefix used in the XML schema for the
   *     <code>namespaceUri</code>.
   */
  public static final void setNamespaceAttribute(Node node, String namespaceUri, String prefix) {
    if (node != null && namespaceUri != null && prefix != null) {
      // The declaration is written as xmlns:prefix in the xmlns namespace.
      setAttributeNS(node,
          W3_XMLNS_URI,
          DOMToolkit.createQualifiedName(W3_XMLNS_PREFIX, prefix),
          namespaceUri,
          true);
    }
  }

  /**
   * Returns <i>true</i>, if the boundary point is contained in the range.
   * Delegates to <code>RangeToolkit</code>.
   *
   * @param range The range in question.
   * @param boundaryPoint The boundary point to queried on containment
   *     inside the <code>range</code>.
   */
  public static final boolean contains(Range range, BoundaryPoint boundaryPoint) {
    return RangeToolkit.contains(range, boundaryPoint);
  }

  /**
   * Returns <i>true</i>, if the boundary point given by <code>node</code> and
   * <code>offset</code> is contained in the range.
   * Delegates to <code>RangeToolkit</code>.
   *
   * @param range The range in question.
   * @param node The container of the boundary point.
   * @param offset The offset of the boundary point.
   */
  public static final boolean contains(Range range, Node node, int offset) {
    return RangeToolkit.contains(range, node, offset);
  }

  /**
   * Returns <i>true</i>, if the boundary point given by <code>position</code>
   * and <code>offset</code> is contained in the range given by the other
   * boundary points. Delegates to <code>RangeToolkit</code>.
   */
  public static final boolean contains(Node parent, int start, Node position, int offset, Node start2, int end) {
    return RangeToolkit.contains(parent, start, position, offset, start2, end);
  }

  /**
   * Returns <i>true</i>, if the boundaryPoint is between start and end of the
   * range. Delegates to <code>RangeToolkit</code>.
   *
   * @param range The range to be tested.
   * @param boundaryPoint The boundary point for the range inclusion test.
   */
  public static final boolean inside(Range range, BoundaryPoint boundaryPoint) {
    return RangeToolkit.inside(range, boundaryPoint);
  }

  /**
   * Returns <i>true</i>, if the boundary point given by <code>node</code> and
   * <code>offset</code> is between start and end of the range.
   * Delegates to <code>RangeToolkit</code>.
   *
   * @param range The range to be tested.
   */
  public static final boolean inside(Range range, Node node, int offset) {
    return RangeToolkit.inside(range, node, offset);
  }

  /**
   * Moves the children of a node into an ArrayList of document fragments,
   * where each fragment contains consecutive nodes of the same node name.
   * <p>
   * If <code>parent</code> has no children, the list is empty.
   *
   * @param parent The parent node whose children are grouped.
   * @param caseSensitive Defines, if the case matters for the comparision of
   *     the node names.
   * @return An ArrayList of document fragments.
   */
  public static final ArrayList getChildrenAsGroupedFragmentList(Node parent, boolean caseSensitive) {
    ArrayList fragmentList = new ArrayList();
    DocumentFragment currentFragment = null;
    Node previousNode = null,
        child = parent.getFirstChild();
    while (child != null) {
      Node currentSibling = child;
      // The next sibling is read before currentSibling is moved into a fragment, because moving it
      // clears its sibling links.
      child = child.getNextSibling();
      // isNodeNameEqual is false while previousNode is null, so the first child always opens a new
      // fragment. A run of equal names, for example a, a, b, a, yields three fragments: [a a], [b]
      // and [a].
      if (isNodeNameEqual(previousNode, currentSibling, caseSensitive)) {
        if (currentFragment != null) {
          currentFragment.appendChild(currentSibling);
        }
      } else {
        // Reads parent's owner document. This fails for a Document parent, whose owner document is
        // null.
        currentFragment = parent.getOwnerDocument().createDocumentFragment();
        currentFragment.appendChild(currentSibling);
        fragmentList.add(currentFragment);
      }
      previousNode = currentSibling;
    }
    return fragmentList;
  }

  static final class NodeComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      // Orders nodes by comparing boundary points at offset 0 in each node.
      return BoundaryPoint.compareBoundaryPoints((Node) o1, 0, (Node) o2, 0);
    }
  }

  static final class IdFilter implements NodeFilter {

    public short acceptNode(Node n) {
      // The cast to AttrImpl is reached only for attribute nodes. Everything else, including
      // attributes that are not IDs, is rejected.
      if (n.getNodeType() == Node.ATTRIBUTE_NODE && ((AttrImpl) n).isId()) { return NodeFilter.FILTER_ACCEPT; }
      return NodeFilter.FILTER_REJECT;
    }
  }

}
