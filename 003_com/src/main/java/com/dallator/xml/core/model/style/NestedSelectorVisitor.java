/*
 * Indexes selectors by local name through the inherited addSelector hook: in recursive mode the
 * outermost selector is filed under the name of each selector along its related chain, otherwise
 * under its own name.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.RelationshipSelector;

public class NestedSelectorVisitor extends SelectorIndex2 {

  private final boolean recursive;

  public NestedSelectorVisitor(boolean topToBottom) {
    this.recursive = topToBottom;
  }

  @Override
  void addSelector(ExtendedSimpleSelector selector) {
    visitSelectorPair(selector, selector);
  }

  private void visitSelectorPair(ExtendedSimpleSelector selectorContext, ExtendedSimpleSelector selector) {
    if (recursive) {
      // Skips the first call, so for a chain A, B, C, A is filed under B and C but not A.
      if (selectorContext != selector) {
        addSelectorForName(selector.getLocalName(), selectorContext);
      }
      if (selector instanceof RelationshipSelector) {
        RelationshipSelector relationshipSelector = (RelationshipSelector) selector;
        visitSelectorPair(selectorContext, relationshipSelector.getRelatedSelector());
      }
    } else {
      addSelectorForName(selector.getLocalName(), selector);
    }
  }

}
