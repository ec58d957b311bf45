/*
 * Narrows the descendant selector to direct children: the related selector is tested against the
 * single ancestor node it is given, and the selector text puts " > " between its parts.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class ChildSelectorImpl extends DescendantSelectorImpl implements Serializable {
  // constructors
  public ChildSelectorImpl(Selector ancestorSelector, SimpleSelector base) {
    super(ancestorSelector, base);
  }

  public short getSelectorType() {
    return Selector.SAC_CHILD_SELECTOR;
  }

  // determines whether this selectors combinator matches a previous ancestor node
  final boolean matchesAncestorNode(Node ancestor, MutationEvent event,
                                    CSSConfiguration cfg, Map namespaceMap, String pseudo) {
    // Null and non-element nodes, such as a document node above the root, never match, and this
    // check does not walk further up the tree.
    return ancestor != null &&
       ancestor.getNodeType() == Node.ELEMENT_NODE &&
       getRelatedSelector().coversNode((Element) ancestor, event, cfg, namespaceMap, pseudo);
  }

  String getCombinator() {
    return " > ";
  }

}
