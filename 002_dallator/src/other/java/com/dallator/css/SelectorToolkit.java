/*
 * Inspects SAC selectors and conditions produced by this package's parser. getConditionPseudoClass
 * pulls the pseudo-class out of a condition. Three overloads of isValidInsideMatchesPseudoClass
 * recurse from a selector list down to selectors and their conditions. They accept simple
 * selectors built only from element names, attribute or language conditions and pseudo-classes,
 * and they reject pseudo-elements.
 */
package com.dallator.css;

import com.dallator.css.parser.selectors.AndConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.PseudoElementSelectorImpl;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SimpleSelector;

public class SelectorToolkit {

    /**
     * Returns null for null and for any condition type other than pseudo-class or AND. Conditions
     * of those two types must be this package's impl classes, because they are cast to them.
     */
    public final static PseudoClassCombination getConditionPseudoClass(Condition condition) {
        if (condition != null) {
            switch (condition.getConditionType()) {
                case Condition.SAC_PSEUDO_CLASS_CONDITION:
                    return ((PseudoClassConditionImpl)condition).pseudoClass();

                case Condition.SAC_AND_CONDITION:
                    return ((AndConditionImpl)condition).pseudoClass();
            }
        }

        return null;
    }

    /**
     * An empty list is invalid; otherwise every item must pass. For example, "a, .b" passes, while
     * "a, b c" fails on its second item.
     */
    public static boolean isValidInsideMatchesPseudoClass(SelectorList aSelectors) {
        if (aSelectors.getLength() > 0) {
            for (int i = 0; i < aSelectors.getLength(); i++) {
                if (!isValidInsideMatchesPseudoClass(aSelectors.item(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Descendant and sibling selectors are not SimpleSelector, so they fall through to false. A
     * ConditionalSelector such as a.b passes when both a and its class condition pass.
     */
    public static boolean isValidInsideMatchesPseudoClass(Selector selector) {
        if (selector instanceof SimpleSelector) {
            if (selector instanceof ElementSelector) {
                return !(selector instanceof PseudoElementSelectorImpl);
            }
            else if (selector instanceof Condition) {
                return isValidInsideMatchesPseudoClass((Condition)selector);
            }
            else if (selector instanceof ConditionalSelector) {
                ConditionalSelector condSel = (ConditionalSelector)selector;
                return isValidInsideMatchesPseudoClass(condSel.getSimpleSelector()) &&
                    isValidInsideMatchesPseudoClass(condSel.getCondition());
            }
        }
        return false;
    }

    public static boolean isValidInsideMatchesPseudoClass(Condition condition) {
        if (condition instanceof CombinatorCondition) {
            CombinatorCondition c = (CombinatorCondition)condition;
            // Both sides of a combinator condition are checked as conditions.
            return isValidInsideMatchesPseudoClass(c.getFirstCondition())
                && isValidInsideMatchesPseudoClass(c.getSecondCondition());
        }
        else if (condition instanceof AttributeCondition ||
            condition instanceof LangCondition) {
            // A pseudo-class condition reaches this branch and passes only if isPseudoClass() is
            // true. Other attribute conditions, such as class and id, pass, and so do language
            // conditions.
            if (condition instanceof PseudoClassConditionImpl) {
                return ((PseudoClassConditionImpl)condition).isPseudoClass();
            }
            else {
                return true;
            }
        }
        // Any condition that is not a combinator, attribute or language condition is rejected.
        return false;
    }


}
