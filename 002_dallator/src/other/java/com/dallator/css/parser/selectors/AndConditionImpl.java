/*
 * Matches an element only when two conditions both match it, as in ".a.b" or ".a[b]". Specificity
 * is the sum of both parts, and the context, character-data and attribute flags are true when
 * either part sets them. For DOM mutations it works out which elements start or stop matching:
 * each part reports its own added and removed sets, elements reported both ways cancel out, and
 * every remaining element is kept only if the other part covers it too. The helpers are static so
 * they can be called for any pair of selectors, not only for an instance of this class.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

public final class AndConditionImpl extends ExtendedSelector implements CombinatorCondition, Serializable {
  private final ExtendedSelector firstSelector;
  private final ExtendedSelector secondSelector;

  /**
   * Both operands are cast to ExtendedSelector, so a Condition of any other class fails here with
   * a ClassCastException.
   */
  public AndConditionImpl(Condition first, Condition second) {
    firstSelector = (ExtendedSelector) first;
    secondSelector = (ExtendedSelector) second;
  }

  public final short getConditionType() {
    return Condition.SAC_AND_CONDITION;
  }

  public final Condition getFirstCondition() {
    return (Condition) firstSelector;
  }

  public final Condition getSecondCondition() {
    return (Condition) secondSelector;
  }

  public final SpecificityImpl getSpecificity() {
    return ConditionalSelectorImpl.sumSpecificity(firstSelector, secondSelector);
  }

  public final boolean isContextDependentSelector() {
    return secondSelector.isContextDependentSelector() || firstSelector.isContextDependentSelector();
  }

  public final boolean isCharacterDataDependentSelector() {
    return secondSelector.isCharacterDataDependentSelector() || firstSelector.isCharacterDataDependentSelector();
  }

  public final boolean isAttributeSelector() {
    return (secondSelector.isAttributeSelector() || firstSelector.isAttributeSelector());
  }

  public final PseudoClassCombination pseudoClass() {
    PseudoClassCombination firstConfig = SelectorToolkit.getConditionPseudoClass((Condition) firstSelector);
    PseudoClassCombination secondConfig = SelectorToolkit.getConditionPseudoClass((Condition) secondSelector);
    // When the first part has no pseudo-class combination, the second's is returned as it is,
    // possibly null; otherwise the second is merged into the first's object, which is then
    // returned.
    if (firstConfig == null) {
      return secondConfig;
    } else {
      firstConfig.merge(secondConfig);
      return firstConfig;
    }
  }

  // determines whether this selector may possibly cover this node
  // should be implemented by all its combining expressions
  public final boolean coversNode(Element node, MutationEvent event,
                                  CSSConfiguration cfg,
                                  Map namespaceMap, String pseudo) {
    // The second part is only evaluated when the first already covers the node.
    return firstSelector.coversNode(node, event, cfg, namespaceMap, pseudo) &&
        secondSelector.coversNode(node, event, cfg, namespaceMap, pseudo);
  }

  void collectChanges(MutationEvent event, CSSConfiguration cfg, Map namespaceMap, String pseudo, Set addedTo, Set removedFrom) {
    collectCombined(event, firstSelector, secondSelector, cfg, namespaceMap, pseudo, addedTo, removedFrom);
  }

  // for a compound selector as used here (and with a nested selector) we collect changed nodes differently:
  static final void collectCombined(MutationEvent event, ExtendedSelector firstSelector, ExtendedSelector secondSelector,
                                    CSSConfiguration cfg, Map namespaceMap, String pseudo, Set addedTo, Set removedFrom) {
    // Callers must pass empty sets, because the first part writes straight into them and the final
    // result is built in the same sets.
    assert addedTo.isEmpty();
    assert removedFrom.isEmpty();

    // collect the changes of the first selector into the given sets:
    firstSelector.collectChanges(event, cfg, namespaceMap, pseudo, addedTo, removedFrom);
    // for the rest use free buffers:
    Set addedTo2   = ensureSet(null);
    // The second part's changes go into separate sets so they can be compared with the first
    // part's before merging.
    Set removedFrom2 = ensureSet(null);
    secondSelector.collectChanges(event, cfg, namespaceMap, pseudo, addedTo2, removedFrom2);
    // eliminate elements added by one selector and removed by the other
    removeCommon(addedTo, removedFrom2);
    // An element added by one part and removed by the other is dropped from both sides; e.g. if
    // the first part adds x and the second removes x, x ends up in neither result.
    removeCommon(addedTo2, removedFrom);
    // keep only nodes that the other selector covers as well
    filterMatches(firstSelector, secondSelector, null,  cfg, namespaceMap, pseudo, addedTo, addedTo2);
    // The event is passed to coversNode only when checking removed nodes; added nodes are checked
    // with a null event.
    filterMatches(firstSelector, secondSelector, event, cfg, namespaceMap, pseudo, removedFrom, removedFrom2);
  }

  // only checks whether a node matching selector1 also matches selector 2...
  static void filterMatches(ExtendedSelector first, ExtendedSelector second, MutationEvent event,
                            CSSConfiguration cfg, Map namespaceMap, String pseudo, Set matchingNodes1, Set additionalNodes) {
    // Merges the second set into matchingNodes1: a node from the first set stays when the second
    // set also holds it (it is then taken out of that set) or when the second selector covers it
    // anyway; otherwise it is dropped. Example: matchingNodes1 {a, b}, additionalNodes {b, c}: b
    // stays and leaves additionalNodes, and a stays only if the second selector covers a.
    if (!matchingNodes1.isEmpty()) {
      for (Iterator nodeIter = matchingNodes1.iterator(); nodeIter.hasNext() ;) {
        Element node = (Element) nodeIter.next();
        if ( !additionalNodes.remove(node) &&                                                // node not already covered
             !second.coversNode(node, event, cfg, namespaceMap, pseudo) ) {
          nodeIter.remove();
        }
      }
    }

    if (additionalNodes != null && !additionalNodes.isEmpty()) {
      for (Iterator iter = additionalNodes.iterator(); iter.hasNext(); ) {
        Element node = (Element) iter.next();
        assert !matchingNodes1.contains(node);
        // What is left was found only by the second selector, so it joins matchingNodes1 only if
        // the first selector covers it; in the example above, c is added if the first selector
        // covers c.
        if (first.coversNode(node, event, cfg, namespaceMap, pseudo)) {
          matchingNodes1.add(node);
        }
      }
    }
  }

  // removes the elements which are in both sets from both of them
  static void removeCommon(Set firstSet, Set secondSet) {
    // A null or empty set leaves both sets untouched.
    if (firstSet == null || secondSet == null) {
      return;
    }
    int firstSize = firstSet.size();
    int secondSize = secondSet.size();
    if (firstSize == 0 || secondSize == 0) {
      return;
    }
    Iterator iter;
    Set other;
    // Walks the smaller set and removes from the larger; on equal sizes the second set is walked.
    // Example: first {a, b}, second {b, c, d}: first is walked, b is found in second, so first
    // becomes {a} and second {c, d}.
    if (secondSize > firstSize) {
      iter = firstSet.iterator();    // by definition smaller
      other = secondSet;
    } else {
      iter = secondSet.iterator();
      other = firstSet;
    }
    // Removal goes through iter.remove() so the set being walked is not changed behind the
    // iterator.
    for (; iter.hasNext();) {
      if (other.remove(iter.next())) {
        iter.remove();
      }
    }
  }


  final int attributeChangeValue(MutationEvent event, CSSConfiguration cfg, Map namespaceMap, String pseudo) {
    return computeMutationEffect(firstSelector, secondSelector, event, cfg, namespaceMap, pseudo);
  }

  static final int computeMutationEffect(ExtendedSelector firstSelector, ExtendedSelector secondSelector,
                                         MutationEvent event,
                                         CSSConfiguration cfg,
                                     Map namespaceMap, String pseudo) {
    // Each part reports its own change value for the changed attribute; the element owning that
    // attribute decides whether a part that reports no change still lets the other part's change
    // through.
    Element element = ModificationData.attributeOwnerElement(event);
    int change1 = firstSelector.attributeChangeValue(event, cfg, namespaceMap, pseudo);
    int change2 = secondSelector.attributeChangeValue(event, cfg, namespaceMap, pseudo);
    return combineEffects(element, firstSelector, secondSelector, cfg, namespaceMap, pseudo, change1, change2);
  }

  static int combineEffects(Element element, ExtendedSelector firstSelector, ExtendedSelector secondSelector,
                            CSSConfiguration cfg,
                            Map namespaceMap, String pseudo, int change1, int change2) {
    // Equal values, including both zero, pass through. When exactly one part reports zero, the
    // other part's value counts only if the zero part covers the element; e.g. change1 = 0,
    // change2 = 1 gives 1 when the first part covers the element and 0 otherwise. Two different
    // non-zero values give 0.
    if (change1 == change2) {
      return change2;
    }
    if (change1 == 0) {
      if (firstSelector.coversNode(element, cfg, namespaceMap, pseudo)) {   // only if covers
        return change2;
      }
    } else if (change2 == 0 && secondSelector.coversNode(element, cfg, namespaceMap, pseudo)) {
      return change1;
    }
    return 0;
  }

  /**
   * No separator is written between the parts, so ".a" followed by "[b]" gives ".a[b]".
   */
  void appendSelectorText(StringBuffer text) {
    firstSelector.appendSelectorText(text);
    secondSelector.appendSelectorText(text);
  }

}
