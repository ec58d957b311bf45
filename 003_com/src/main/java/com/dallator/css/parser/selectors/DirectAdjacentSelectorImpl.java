/*
 * Implements the CSS " + " combinator: the main simple selector applies to an element whose
 * nearest preceding element sibling matches the related selector. relatedCovers checks that
 * sibling through ModificationData, which takes the mutation event and any removed child into
 * account. collectRelated works the other way, finding the next element sibling that the main
 * selector matches.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class DirectAdjacentSelectorImpl extends RelationshipSelector implements
    SiblingSelector, Serializable {

  // =================================================
  // Instance Members
  // =================================================

  private final short nodeType;

  // =================================================
  // Constructor
  // =================================================

  public DirectAdjacentSelectorImpl(short nodeType,
                                    Selector selector,
                                    SimpleSelector simpleSelector) {
    // The first argument becomes the related (left-hand) selector and the second the main
    // selector, as getSelector and getSiblingSelector show.
    super(selector, simpleSelector);
    this.nodeType = nodeType;
  }

  public short getNodeType() {
    return this.nodeType;
  }

  public short getSelectorType() {
    return SAC_DIRECT_ADJACENT_SELECTOR;
  }

  public final Selector getSelector() {
    return getRelatedSelector();
  }

  public final SimpleSelector getSiblingSelector() {
    return getMainSelector();
  }

  // ---------- Tests ----------

  public final boolean isContextDependentSelector() {
    // Always true, because a match depends on the element's sibling as well as the element.
    return true;
  }

  @Override
  String combinator() {
    return " + ";
  }

  // ---------- Matching ----------

  final boolean relatedCovers(Element node, MutationEvent evt, CSSConfiguration cfg,
      Map namespaceUriToPrefixMap, String pseudoElt) {
    return previousSiblingCovers(node, evt, cfg, namespaceUriToPrefixMap, pseudoElt);
  }

  private final boolean previousSiblingCovers(Element node, MutationEvent evt, CSSConfiguration cfg,
      Map namespaceUriToPrefixMap, String pseudoElt) {
    Node sibling = node;
    // The removed child is looked up once and passed to every backward step.
    Node removed = ModificationData.removedChildNode(evt);
    do {
      sibling = ModificationData.getPreviousSibling(evt, sibling, removed);
    } while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE);
    // No preceding element sibling means no match.
    return sibling != null && new SelectorEvaluator(cfg, null).matches(getRelatedSelector(), (Element)sibling, evt, namespaceUriToPrefixMap);
  }

  final Set collectRelated(Element node, MutationEvent evt, CSSConfiguration cfg,
      Map namespaceUriToPrefixMap, String pseudoElt, Set nodes) {
    Node sibling = node;
    do {
      // This walks the live DOM forward and ignores the event, unlike the backward walk.
      sibling = sibling.getNextSibling();
    } while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE);
    // A sibling already in the set is not evaluated again, and nodes may be null here.
    if (sibling != null && (nodes == null || !nodes.contains(sibling))) {
      if (new SelectorEvaluator(cfg, null).matches(getMainSelector(), (Element)sibling, evt, namespaceUriToPrefixMap)) {
        nodes = orNewSet(nodes);
        nodes.add(sibling);
      }
    }
    // Returns nodes unchanged, possibly null, when nothing is added.
    return nodes;
  }

  // ---------- Tree view ----------

  String getCombinator() {
    return " + ";
  }

}
