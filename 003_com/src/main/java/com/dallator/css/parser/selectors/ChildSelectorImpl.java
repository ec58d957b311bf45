/*
 * Reuses the descendant selector's ancestor and subject handling, changing only the selector type
 * code and the combinator text.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * Child selector relating an element to its parent.
 */
public final class ChildSelectorImpl extends DescendantSelectorImpl implements Serializable {

    public ChildSelectorImpl(Selector ancestorSelector, SimpleSelector simpleSelect) {
        super(ancestorSelector, simpleSelect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getSelectorType() {
        return 11;
    }

    /**
     * The combinator carries its own surrounding spaces, unlike the single space of the descendant
     * form.
     */
    @Override
    String combinator() {
        return " > ";
    }
}
