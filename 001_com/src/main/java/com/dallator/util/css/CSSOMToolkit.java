package com.dallator.util.css;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;

/**
 * A utility class for processing CSS OM trees.
 * 
 */

public class CSSOMToolkit {

    /**
     * Get the style rule at the given index. This considers only style rules but
     * none of the non-OM rules, like at rules or page rules.
     * 
     * @param styleSheet
     *          the style sheet from which the rule is retrieved
     * @param index
     *          0-based index of the style rule
     * @return the style rule or null
     */

    public static CSSStyleRuleImpl getStyleRuleByIndex(CSSStyleSheetImpl styleSheet, int index) {
        // The index counts only style rules; at-rules and page rules at top level are skipped and
        // do not advance it.
        CSSRuleList ruleList = styleSheet.getCssRules();
        int currentIndex = 0;

        for (int i = 0; i < ruleList.getLength(); i++) {
            CSSRule rule = ruleList.item(i);
            if (rule.getType() == CSSRule.STYLE_RULE) {
                // With index 0 and sheet rules [import, style A, style B], this returns style A; a
                // negative or too large index returns null.
                if (currentIndex++ == index) {
                    return (CSSStyleRuleImpl) rule;
                }
            }
        }
        return null;
    }

    /**
     * Gets a list of rules by the given property name and value. null acts
     * as wildcard and retrieves all values.
     * 
     * @param root
     *          the root of the tree
     * @param propName
     *          the property name to be searched for
     * @param propValue
     *          the property value to be searched for
     * @return 
     *          a list of rules matching the given name and value, or null
     */
    
    public static CSSNonOMRuleListImpl getStyleRulesByProperty(AbstractCSSNode root, String propName, String propValue) {
        return collectRulesByProperty(null, root, propName, propValue);
    }

    /**
     * The list is created only on the first match and then passed down the recursion, so a search
     * without hits returns null, never an empty list.
     */
    private static CSSNonOMRuleListImpl collectRulesByProperty(CSSNonOMRuleListImpl ruleList, AbstractCSSNode rule, String name, String value) {
        // Page and style rules are leaves of this search; only other nodes, such as the sheet or
        // media rules, have their children visited.
        if ((rule instanceof CSSPageRuleImpl) || (rule instanceof CSSStyleRuleImpl)) {
            if (hasMatchingProperty((AbstractCSSRule) rule, name, value)) {
                if (ruleList == null) {
                    ruleList = new CSSNonOMRuleListImpl();
                }
                ruleList.add((AbstractCSSRule) rule);
            }
        } else {
            AbstractCSSNode child = rule.getFirstChild();
            while (child != null) {
                ruleList = collectRulesByProperty(ruleList, child, name, value);
                child = child.getNextSibling();
            }
        }
        return ruleList;
    }

    private static boolean hasMatchingProperty(AbstractCSSRule rule, String name, String value) {
        if (rule != null) {
            AbstractCSSNode declaration = rule.getFirstChild();
            // This assumes the rule's first child is a declaration node; a rule without one throws
            // a NullPointerException here.
            AbstractCSSNode child = declaration.getFirstChild();
            while (child != null) {
                if (child instanceof Property) {
                    Property property = (Property) child;
                    String propertyName = property.getName();
                    CSSValueImpl propertyValue = property.getValue();
                    // Properties whose name or value is missing are skipped rather than counted as
                    // matching a wildcard.
                    if ((propertyName != null) && (propertyValue != null)) {
                        // A null name never matches, since equalsIgnoreCase returns false for
                        // null; only the value acts as a wildcard.
                        boolean nameMatch = propertyName.equalsIgnoreCase(name);
                        boolean valueMatch = true;
                        if (nameMatch && (value != null)) {
                            // The value is compared as CSS text, ignoring case, so "NONE" matches
                            // "none" but "0px" does not match "0".
                            valueMatch = propertyValue.getCssText().equalsIgnoreCase(value);
                        }
                        if (nameMatch && valueMatch) {
                            return true;
                        }
                    }
                }
                child = child.getNextSibling();
            }
        }
        return false;
    }
}
