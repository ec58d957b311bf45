/*
 * Static helpers that classify CSS selectors and conditions by their numeric type codes, find the
 * element selector at the core of a nested conditional selector, and collect the parts of a
 * selector that a given DOM element fails to match. The two coversNot overloads call each other,
 * splitting conditional selectors and AND conditions into leaves. Each leaf is handed to a fresh
 * SelectorEvaluator, and the failing leaves are added to a list the caller passes in.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.selectors.ExtendedSelector;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.RelationshipSelector;
import com.dallator.css.parser.selectors.SelectorEvaluator;

import java.util.ArrayList;

import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;

/**
 * Holds only static methods and is package-private, so it is used only from this package.
 */
class SelectorToolkit
{
    public static boolean isUniversalSelector(Selector selector)
    {
        // any node selector
        return selector.getSelectorType() == 1;
    }

    public static boolean isTypeSelector(Selector selector)
    {
        // element node selector
        return selector.getSelectorType() == 4;
    }

    public static boolean isDescendentSelector(Selector selector)
    {
        return selector.getSelectorType() == 10;
    }

    public static boolean isChildSelector(Selector selector)
    {
        return selector.getSelectorType() == 11;
    }

    public static boolean isAdjacentSelector(Selector selector)
    {
        // direct adjacent selector
        return selector.getSelectorType() == 12;
    }

    public static boolean isConditionalSelector(Selector selector)
    {
        return selector.getSelectorType() == 0;
    }

    /**
     * Unwraps conditional selectors until it reaches a non-conditional one, then returns it only
     * if its type code is 4 or 1; any other core gives null. For example, a conditional whose
     * simple selector is itself conditional around an element selector takes two hops and returns
     * that element selector.
     */
    public static ElementSelector getElementSelector(ConditionalSelector conditional)
    {
        SimpleSelector simpleSelector = conditional.getSimpleSelector();
        // Conditional selectors can be nested to any depth, so a single unwrap is not enough.
        while (isConditionalSelector(simpleSelector))
        {
            simpleSelector = ((ConditionalSelector)simpleSelector).getSimpleSelector();
        }

        short simpleSelectorType = simpleSelector.getSelectorType();
        // element node or any node selector
        if (simpleSelectorType == 4 || simpleSelectorType == 1)
        {
            // Types 4 and 1 are the only cases cast to ElementSelector.
            return (ElementSelector)simpleSelector;
        }
        else
            return null;
    }

    public static boolean isFirstChildPseudoClass(Condition condition)
    {
        return matchesPseudoClassValue(condition, "first-child");
    }

    public static boolean isLinkPseudoClass(Condition condition)
    {
        return matchesPseudoClassValue(condition, "link");
    }

    /**
     * Matches three pseudo-class names, ignoring case, so "HOVER" counts the same as "hover".
     */
    public static boolean isDynamicPseudoClass(Condition condition)
    {
        // pseudo class condition
        if (condition.getConditionType() == 10)
        {
            // Assumes every condition of type 10 is a PseudoClassConditionImpl; any other
            // implementation with that code would throw ClassCastException here.
            String value = ((PseudoClassConditionImpl)condition).getValue();
            return value.equalsIgnoreCase("active") || value.equalsIgnoreCase("hover") || value.equalsIgnoreCase("focus");
        }
        else
        {
            return false;
        }
    }

    public static boolean isLanguagePseudoClass(Condition condition)
    {
        return condition.getConditionType() == 6;
    }

    /**
     * Three condition codes count as attribute selectors; every other code gives false.
     */
    public static boolean isAttributeSelector(Condition condition)
    {
        switch (condition.getConditionType())
        {
            case 4: // attribute condition
            case 7: // one of attribute condition
            case 8: // begin hyphen attribute condition
                return true;

            default:
                return false;
        }
    }

    public static boolean isClassSelector(Condition condition)
    {
        return condition.getConditionType() == 9;
    }

    public static boolean isIDSelector(Condition condition)
    {
        return condition.getConditionType() == 5;
    }

    /**
     * Shared by the first-child and link checks: true only for a type 10 condition whose value
     * equals the given name, ignoring case.
     */
    private static boolean matchesPseudoClassValue(Condition condition, String pseudoClassValue)
    {
        // pseudo class condition
        if (condition.getConditionType() == 10)
        {
            String value = ((PseudoClassConditionImpl)condition).getValue();
            return value.equalsIgnoreCase(pseudoClassValue);
        }
        else
        {
            return false;
        }
    }

    public static boolean isNotSelector(Selector selector)
    {
        // negative selector
        return selector.getSelectorType() == 3;
    }

    /**
     * Tests the Java type rather than a type code, so any RelationshipSelector implementation
     * counts whatever code it reports.
     */
    public static boolean isAnyRelationshipSelector(Selector selector)
    {
        return selector instanceof RelationshipSelector;
    }

    /**
     * Adds each part of the selector that the element does not match to the given list and returns
     * that same list. Selector types other than 0, 1, 3 and 4 add nothing. For example, a
     * conditional selector whose element part matches but whose class condition does not adds only
     * the class condition.
     */
    public static ArrayList coversNot(Element element, SimpleSelector selector, ArrayList conditions)
    {
        switch(selector.getSelectorType())
        {
            case 1: // any node selector
            case 3: // negative selector
            case 4: // element node selector
            {
                // Universal, negative and element selectors are tested as a whole by the
                // selector evaluator.
                if (!new SelectorEvaluator(null, null).matches(selector, element, null, null))
                    conditions.add(selector);
            } break;

            case 0: // conditional selector
            {
                // The simple selector is checked before the condition, so failing element parts
                // come before failing conditions in the list.
                coversNot(element, ((ConditionalSelector) selector).getSimpleSelector(), conditions);
                coversNot(element, ((ConditionalSelector) selector).getCondition(), conditions);
            } break;
        }

        return conditions;
    }

    /**
     * Recurses through AND conditions so each leaf condition is tested on its own; any other
     * condition is tested directly by the selector evaluator.
     */
    public static ArrayList coversNot(Element element, Condition condition, ArrayList conditions)
    {
        // and condition
        if (condition.getConditionType() == 0)
        {
            // Splits an AND condition into its two sides. For example, a condition built from
            // class, AND id, AND attribute is flattened, and each of the three is tested and added
            // on its own.
            coversNot(element, ((CombinatorCondition)condition).getFirstCondition(), conditions);
            coversNot(element, ((CombinatorCondition)condition).getSecondCondition(), conditions);
        }
        else
        {
            // Any condition that is not an AND is tested whole, including conditions of other
            // combinator kinds.
            if (!new SelectorEvaluator(null, null).matchesCondition(condition, element, null, null))
                conditions.add(condition);
        }

        return conditions;
    }
}
