/*
 * Combines two conditions that must both hold into one condition, keeping both as the package's
 * extended selector type so their specificity, dependency flags, pseudo-class data and text form
 * can be queried. Specificity is the sum of both parts, through the helper shared with conditional
 * selectors. Each dependency flag is true when either part sets it, and the text form is the two
 * parts written back to back.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.SelectorUtils;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;

import java.io.Serializable;

/**
 * Combinator condition representing a set of conditions
 * where all of the conditions match.
 */
public final class AndConditionImpl extends ExtendedSelector implements CombinatorCondition, Serializable {
    /**
     * Both parts are cast from Condition in the constructor, so a condition that is not an
     * ExtendedSelector fails there with a ClassCastException rather than later.
     */
    private final ExtendedSelector firstCondition, secondCondition;

    public AndConditionImpl(Condition firstCondition, Condition secondCondition) {
        this.firstCondition = (ExtendedSelector) firstCondition;
        this.secondCondition = (ExtendedSelector) secondCondition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final short getConditionType() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Condition getFirstCondition() {
        return (Condition) firstCondition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Condition getSecondCondition() {
        return (Condition) secondCondition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SpecificityImpl getSpecificity() {
        return ConditionalSelectorImpl.combineSpecificity(firstCondition, secondCondition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isContextDependentSelector() {
        return secondCondition.isContextDependentSelector() || firstCondition.isContextDependentSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCharacterDataDependentSelector() {
        return secondCondition.isCharacterDataDependentSelector() || firstCondition.isCharacterDataDependentSelector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAttributeSelector() {
        return secondCondition.isAttributeSelector() || firstCondition.isAttributeSelector();
    }

    public final PseudoClassCombination pseudoClass() {
        PseudoClassCombination firstSelectorClasses = SelectorUtils.pseudoClassOf((Condition) firstCondition),
                secondSelectorClasses = SelectorUtils.pseudoClassOf((Condition) secondCondition);

        // When the first part has no pseudo-class data, the second part's result is returned as
        // is, and that may itself be null; otherwise the two are merged.
        return firstSelectorClasses != null ? PseudoClassCombination.combine(firstSelectorClasses, secondSelectorClasses) : secondSelectorClasses;
    }

    @Override
    void appendTo(StringBuilder builder) {
        // No separator is written, so the parts .a and [b] give .a[b].
        firstCondition.appendTo(builder);
        secondCondition.appendTo(builder);
    }
}
