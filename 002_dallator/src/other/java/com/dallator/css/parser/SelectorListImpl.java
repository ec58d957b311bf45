package com.dallator.css.parser;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Ordered list of selectors; it matches an element when any one of its selectors does.
 */
public class SelectorListImpl implements SelectorList, Cloneable {
  /**
   * Holds only ExtendedSimpleSelector instances, since add() casts each entry and every matching
   * method relies on that.
   */
  protected ArrayList selectors = new ArrayList(1);

  private CSSStyleRuleImpl parentStyleRule;

  // functions that implement the SelectorList interface

  public int getLength() {
    return selectors.size();
  }

  public Selector item(int i) {
    return (Selector) selectors.get(i);
  }

  // functions that implement a SelectorListImpl

  public void add(Selector s) {
    selectors.add(s);
    ExtendedSimpleSelector extendedSelector = (ExtendedSimpleSelector) s;
    extendedSelector.setSelectorList(this);
  }

  public CSSStyleRuleImpl getParentStyleRule() {
    return parentStyleRule;
  }

  public void setParentStyleRule(CSSStyleRuleImpl parentStyleRule) {
    this.parentStyleRule = parentStyleRule;
  }

  // This method returns a string which represents the selector list
  public String toString() {
    // Joins items with ", ", so a list of a and b prints "a, b" and an empty list prints "".
    StringBuffer stringBuf = new StringBuffer();
    int listLength = getLength();
    for (int loop = 0; loop < listLength; loop++) {
      stringBuf.append(item(loop).toString());
      if (loop < listLength - 1) {
        stringBuf.append(", ");
      }
    }
    return stringBuf.toString();
  }


  // checks whether any of the selectors in the list covers this node (node/element only!)
  public final boolean coversNode(Element node,
                                  CSSConfiguration cfg,
                                  Map namespaceMap, String pseudo) {
    // Stops at the first covering selector; an empty list never covers anything.
    int length = getLength();
    for (int i = 0; i < length; i++) {
      ExtendedSimpleSelector selector = (ExtendedSimpleSelector) item(i);
      if (selector.coversNode(node,
          cfg, namespaceMap, pseudo)) {
        return true;
      }
    }
    return false;
  }

  // selects all matching nodes starting from node fromNode (including) and downwards the tree
  public final Set selectNodes(Element fromNode,
                               CSSConfiguration cfg,
                               Map namespaceMap, String pseudo, boolean first) {
    // Returns null both for a null start node and when nothing matches, since the result set is
    // only created on the first hit.
    return fromNode != null ? collectNodes(fromNode,
        cfg, namespaceMap, pseudo, null, first) : null;
  }

  // adds the node and its descendant elements covered by this list to result (created on demand);
  // with firstOnly set, a matching node is returned without descending into its children
  private Set collectNodes(Element node, CSSConfiguration cfg, Map namespaceMap, String pseudo, Set result, boolean firstOnly) {
    // Depth-first walk in document order; with firstOnly a matching node's descendants are skipped
    // but its later siblings are still visited.
    if (coversNode(node,
        cfg, namespaceMap, pseudo)) {
      // Created lazily so a walk without any match allocates nothing and yields null.
      if (result == null) {
        result = new HashSet();
      }
      result.add(node);
      if (firstOnly) {
        return result;
      }
    }
    // recurse into children:
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        result = collectNodes((Element) child,
            cfg, namespaceMap, pseudo, result, firstOnly);
      }
    }
    return result;
  }

  // checks whether any of the selectors in the list covers this node or any of its descendant elements
  public boolean coversTree(Element node,
                            CSSConfiguration cfg,
                            Map namespaceMap, String pseudo) {

    // Short-circuits on the first covering element found, checking a node before its descendants.
    if (coversNode(node,
        cfg, namespaceMap, pseudo)) {
      return true;
    }
    // recurse into children:
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE &&
          coversTree((Element) child,
              cfg, namespaceMap, pseudo)) {
        return true;
      }
    }
    return false;
  }

}
