/*
 * Finds rules in a parsed stylesheet: either the n-th style rule among the sheet's top-level
 * rules, or every page and style rule that declares a given property. The public findRules starts
 * a recursive walk with no result list. The private overload descends through child nodes and
 * creates the list only at the first match, so a search without matches yields null rather than an
 * empty list. hasMatchingProperty checks the properties under a rule's first child.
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

/**
 * Searches a rule in a stylesheet.
 *
 */
public class RuleFinder {

  // static methods ----------------------------------------------------------

  public static CSSStyleRuleImpl getStyleRule(final CSSStyleSheetImpl sheet, final int occurrence) {
    CSSRuleList ruleList = sheet.getCssRules();
    // we search for the n'th STYLE rule only
    int found = 0;
    // Only the sheet's top-level rule list is scanned, and occurrence is zero-based.
    for (int i = 0; i < ruleList.getLength(); i++) {
      CSSRule rule = ruleList.item(i);
      if (rule.getType() == CSSRule.STYLE_RULE) {
        // found counts the style rules seen so far. Post-increment compares before counting, so
        // occurrence 0 returns the first style rule and 1 the second. Other rule types are skipped
        // and not counted.
        if (found++ == occurrence) {
          return (CSSStyleRuleImpl) rule;
        }
      }
    }
    // Reached when the sheet holds occurrence or fewer style rules, which includes any negative
    // occurrence.
    return null;
  }

  // methods finding rules -----------------------------

  public static CSSNonOMRuleListImpl findRules(final AbstractCSSNode node, final String name, final String value) {
    return findRules(null, node, name, value);
  }

  private static CSSNonOMRuleListImpl findRules(CSSNonOMRuleListImpl rules, final AbstractCSSNode node,
          final String name, final String value)
  {
    // Page and style rules end the descent, and their children are not searched as rules. Any
    // other node is treated as a container, and its children are visited in order.
    if (node instanceof CSSPageRuleImpl || node instanceof CSSStyleRuleImpl) {
      AbstractCSSRule rule = (AbstractCSSRule) node;
      if (hasMatchingProperty(rule, name, value)) {
        if (rules == null) {
          rules = new CSSNonOMRuleListImpl();
        }
        rules.add(rule);
      }
    } else {
      for (AbstractCSSNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        // The list is passed through the recursion, so matches build up in document order in a
        // single list created once.
        rules = findRules(rules, child, name, value);
      }
    }
    return rules;
  }

  private static boolean hasMatchingProperty(final AbstractCSSRule rule, final String name, final String value) {
    if (rule != null) {
      // Candidate properties are the children of the rule's first child, not the rule's direct
      // children.
      for (AbstractCSSNode node = rule.getFirstChild().getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Property) {
          Property prop = (Property) node;

          String propName = prop.getName();
          CSSValueImpl propValue = prop.getValue();
          // Names are compared ignoring case. A null value accepts any value of the property.
          // Otherwise the value's CSS text must equal it ignoring case, so name COLOR with value
          // null matches any color declaration.
          if (propName != null && propValue != null && propName.equalsIgnoreCase(name)
                  && (value == null || propValue.getCssText().equalsIgnoreCase(value)))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

}
