/*
 * Finds style rules in a parsed style sheet. One call picks the nth style rule from the top-level
 * rule list. The other walks the node tree, collecting page and style rules that declare a
 * property, optionally with a given value, into one lazily created list, so it returns null rather
 * than an empty list when nothing matches.
 */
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

public class CssRuleMatcher
{
    public static CSSStyleRuleImpl getNthStyleRule(CSSStyleSheetImpl css, int n)
    {
        CSSRuleList list = css.getCssRules();
        int count = 0;
        for (int i = 0; i < list.getLength(); i++) {
            CSSRule rule = list.item(i);
            // Only style rules are counted, and the post-increment compares before counting, so n
            // = 0 returns the first style rule; a negative n or one past the last style rule falls
            // through to null.
            if (rule.getType() == CSSRule.STYLE_RULE && count++ == n) {
                return (CSSStyleRuleImpl) rule;
            }
        }
        return null;
    }

    public static CSSNonOMRuleListImpl findMatchingRules(AbstractCSSNode node, String property, String value)
    {
        return collectMatchingRules(null, node, property, value);
    }

    private static CSSNonOMRuleListImpl collectMatchingRules(CSSNonOMRuleListImpl list, AbstractCSSNode node, String property, String value)
    {
        // Page and style rules end the search, so their children are not descended into; any other
        // node has its children searched in sibling order.
        if (node instanceof CSSPageRuleImpl || node instanceof CSSStyleRuleImpl) {
            AbstractCSSRule rule = (AbstractCSSRule) node;
            if (hasMatchingProperty(rule, property, value)) {
                if (list == null) {
                    list = new CSSNonOMRuleListImpl();
                }
                list.add(rule);
            }
        } else {
            for (AbstractCSSNode temp = node.getFirstChild(); temp != null; temp = temp.getNextSibling()) {
                list = collectMatchingRules(list, temp, property, value);
            }
        }

        return list;
    }

    private static boolean hasMatchingProperty(AbstractCSSRule rule, String property, String value)
    {
        // Declarations are read from the children of the rule's first child. Names compare
        // ignoring case, and a null value accepts any value, so "COLOR" with value null matches a
        // rule declaring "color: red".
        boolean result = false;
        if (rule != null) {
            // iterate the properties and compare
            for (AbstractCSSNode tmp = rule.getFirstChild().getFirstChild(); tmp != null; tmp = tmp.getNextSibling()) {
                if (tmp instanceof Property) {
                    Property prop = (Property) tmp;
                    String name = prop.getName();
                    CSSValueImpl pvalue = prop.getValue();
                    if (name != null && pvalue != null) {
                        if (name.equalsIgnoreCase(property)) {
                            if (value == null || pvalue.getCssText().equalsIgnoreCase(value)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

}
