/*
 * Relates a subject simple selector to an ancestor selector, mapping the descendant-selector
 * accessors onto the generic related and main selectors of its base class.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * Descendant selector relating a descendant to a some ancestor.
 */
public class DescendantSelectorImpl extends RelationshipSelector implements DescendantSelector, Serializable {

    public DescendantSelectorImpl(Selector ancestorSelector, SimpleSelector simpleSelect) {
        super(ancestorSelector, simpleSelect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getSelectorType() {
        return 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Selector getAncestorSelector() {
        return getRelatedSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SimpleSelector getSimpleSelector() {
        return getMainSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isContextDependentSelector() {
        // Context dependence is true when either the subject part or the ancestor part reports it.
        return getMainSelector().isContextDependentSelector() || getRelatedSelector().isContextDependentSelector();
    }

    @Override
    String combinator() {
        // A single space is the descendant combinator; ChildSelectorImpl overrides both this and
        // the type code.
        return " ";
    }
}
