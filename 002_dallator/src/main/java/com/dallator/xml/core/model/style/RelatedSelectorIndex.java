/*
 * Without includeRelated, each selector is filed under its own local name. With it, the walk
 * follows the chain of related selectors and files the top-level selector under each of their
 * names instead.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.RelationshipSelector;

/** Indexes selectors by local name, optionally also under the names of their related selectors. */
public class RelatedSelectorIndex extends SelectorMap {
    private final boolean includeRelated;

    public RelatedSelectorIndex(boolean includeRelated) {
        this.includeRelated = includeRelated;
    }

    @Override
    void indexSelector(ExtendedSimpleSelector selector) {
        indexSelectorChain(selector, selector);
    }

    /**
     * With includeRelated, the first call skips the selector's own name. So for a chain main, then
     * related A, then related B, the selector is filed under the names of A and B only.
     */
    private void indexSelectorChain(ExtendedSimpleSelector mainSelector, ExtendedSimpleSelector selectorInChain) {
        if (includeRelated) {
            if (mainSelector != selectorInChain) {
                addToBucket(selectorInChain.getLocalName(), mainSelector);
            }
            if (selectorInChain instanceof RelationshipSelector) {
                indexSelectorChain(mainSelector, ((RelationshipSelector) selectorInChain).getRelatedSelector());
            }
        } else {
            addToBucket(selectorInChain.getLocalName(), selectorInChain);
        }
    }
}
