/*
 * Joins a simple selector with a condition into one selector, such as a type name followed by a
 * class or attribute test. Its specificity is the sum of the two parts. Its context,
 * character-data and attribute flags are true when either part sets them, and it never counts as a
 * relationship selector.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.SelectorUtils;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * Represents a conditional selector. A conditional selector is composed of
 * a simple selector and a condition.
 */
public final class ConditionalSelectorImpl extends ExtendedSimpleSelector implements ConditionalSelector, Serializable {
    private final ExtendedSimpleSelector simpleSelector;
    private final ExtendedSelector condition;

    public ConditionalSelectorImpl(SimpleSelector simpleSelector, Condition condition) {
        // The superclass receives the simple selector's local name and the condition's
        // pseudo-class data, computed before the fields are set; both arguments must be the
        // package's extended types or the casts throw a ClassCastException.
        super(((ExtendedSimpleSelector)simpleSelector).getLocalName(), SelectorUtils.pseudoClassOf(condition));
        this.simpleSelector = (ExtendedSimpleSelector) simpleSelector;
        this.condition = (ExtendedSelector) condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final short getSelectorType() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SimpleSelector getSimpleSelector() {
        return simpleSelector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Condition getCondition() {
        return (Condition) condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SpecificityImpl getSpecificity() {
        return combineSpecificity(simpleSelector, condition);
    }

    /**
     * Shared with AndConditionImpl: the specificity of each part is computed again on every call
     * and the two are added, so nothing is cached.
     */
    static final SpecificityImpl combineSpecificity(ExtendedSelector simpleSelector, ExtendedSelector condition) {
        return SpecificityImpl.add(simpleSelector.getSpecificity(), condition.getSpecificity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isContextDependentSelector() {
        return simpleSelector.isContextDependentSelector() || condition.isContextDependentSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCharacterDataDependentSelector() {
        return simpleSelector.isCharacterDataDependentSelector() || condition.isCharacterDataDependentSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isRelationshipSelector() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAttributeSelector() {
        return simpleSelector.isAttributeSelector() || condition.isAttributeSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAttributedRelationshipSelector() {
        return false;
    }
    
    @Override
    final void appendTo(StringBuilder builder) {
        // the any-node selector (type 1) is implied and not written out
        if (simpleSelector.getSelectorType() != 1) simpleSelector.appendTo(builder);
        // With simple selector div and condition .a the result is div.a; with the any-node
        // selector only .a is written.
        condition.appendTo(builder);
    }
}
