package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.RelationshipSelector;

/**
 * Maps rules based on element names.
 */
public class ElementSelectorMap extends SelectorMap {
  //======================================================================
  // Member Variables

  private final boolean chainSelectors;

  //======================================================================
  // "Structors

  /**
   * Constructs instance, storing rules in separate hashes partitioned by
   * element name keys.
   * @param chainSelectors {@code true} if all related simple selectors should
   * be included.
   */
  public ElementSelectorMap(boolean chainSelectors) {
    this.chainSelectors = chainSelectors;
  }

  //======================================================================
  // Template Implementation - Implements

  void addSelector(ExtendedSimpleSelector simpleSelector) {
    addSelectorChain(simpleSelector, simpleSelector);
  }

  private void addSelectorChain(ExtendedSimpleSelector selector,
                                ExtendedSimpleSelector chainSelector) {
    // With chaining, the rightmost selector is filed under the local name of every related
    // selector in its chain, but not under its own name.
    if (chainSelectors) {
      // The first call passes the same selector twice; skipping it keeps the selector from being
      // keyed by its own name in chained mode.
      if (selector != chainSelector) {
        addSelectorForName(chainSelector.getLocalName(), selector);
      }

      if (chainSelector instanceof RelationshipSelector) {
        // Recurses along related selectors until one that is not a RelationshipSelector ends the
        // chain.
        addSelectorChain(selector, ((RelationshipSelector)chainSelector).getRelatedSelector());
      }
    } else {
      // Without chaining, only the selector itself is filed under its own local name.
      addSelectorForName(chainSelector.getLocalName(), chainSelector);
    }
  }

}
