/*
 * Inspects parsed SAC selectors. pseudoClassOf pulls the pseudo-class combination out of a
 * condition. isSupportedSelector and isSupportedCondition recurse into each other to decide
 * whether a selector tree uses only supported forms, and allSelectorsSupported applies that check
 * to a whole list.
 */
package com.dallator.css;

import com.dallator.css.parser.selectors.AndConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.PseudoElementSelectorImpl;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.LangCondition;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SimpleSelector;

/**
 * Selector utilities
 *
 */
public class SelectorUtils {

    /**
     * Retrieves a pseudo selector if this condition responds to one. Condition types that do not respond to
     * pseudo-selectors or null conditions return null.
     *
     * @param condition a condition or null
     * @return the pseudo-class if any
     */
    public static final PseudoClassCombination pseudoClassOf(Condition condition) {
        if (condition != null) {
            // Only pseudo-class and AND conditions carry a pseudo-class; any other type falls out
            // of the switch to the null return.
            switch (condition.getConditionType()) {
                case Condition.SAC_PSEUDO_CLASS_CONDITION:
                    // The cast requires that a condition reporting this type is a
                    // PseudoClassConditionImpl; any other class throws ClassCastException.
                    PseudoClassConditionImpl pseudoClassCondition = (PseudoClassConditionImpl) condition;
                    return pseudoClassCondition.pseudoClass();
                case Condition.SAC_AND_CONDITION:
                    AndConditionImpl andCondition = (AndConditionImpl) condition;
                    return andCondition.pseudoClass();
            }
        }
        return null;
    }

    public static boolean allSelectorsSupported(SelectorList selectors) {
        // An empty list counts as unsupported, and the loop stops at the first unsupported entry.
        if (selectors.getLength() > 0) {
            for (int i = 0; i < selectors.getLength(); i++) {
                Selector singleSelector = selectors.item(i);
                if (!isSupportedSelector(singleSelector)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pseudo-elements are not supported by this implementation.
     *
     * @param selector
     * @return true if this kind of selector is supported, else false.
     */
    public static boolean isSupportedSelector(Selector selector) {
        // Only simple selectors can pass; any other selector, and null, reaches the final false.
        if (selector instanceof SimpleSelector) {
            if (selector instanceof ElementSelector) {
                return !(selector instanceof PseudoElementSelectorImpl);
            } else if (selector instanceof ConditionalSelector) {
                ConditionalSelector conditionalSelector = (ConditionalSelector) selector;
                // Both halves must pass. For p.note, the element selector p is checked here, and
                // the class condition is checked in isSupportedCondition.
                return isSupportedSelector(conditionalSelector.getSimpleSelector()) && isSupportedCondition(conditionalSelector.getCondition());
            } else if (selector instanceof Condition) {
                return isSupportedCondition((Condition) selector);
            }
        }
        return false;
    }

    public static boolean isSupportedCondition(Condition condition) {
        if (condition instanceof CombinatorCondition) {
            CombinatorCondition combinationSelector = (CombinatorCondition) condition;
            // Both sub-conditions are cast to Selector and checked recursively, so each must also
            // implement Selector.
            return isSupportedSelector((Selector) combinationSelector.getFirstCondition()) && isSupportedSelector((Selector) combinationSelector.getSecondCondition());
        } else if (condition instanceof AttributeCondition || condition instanceof LangCondition) {
            // A pseudo-class condition that reaches this branch passes only when isPseudoClass
            // reports true; other attribute and language conditions always pass.
            if (condition instanceof PseudoClassConditionImpl) {
                final PseudoClassConditionImpl impl = (PseudoClassConditionImpl) condition;
                return impl.isPseudoClass();
            } else {
                return true;
            }
        }
        // Any other condition type, and null, is unsupported.
        return false;
    }
}
