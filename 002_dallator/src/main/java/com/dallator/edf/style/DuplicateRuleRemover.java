/*
 * Collapses style rules with identical selector text inside one style sheet. The first rule seen
 * for a selector keeps its place and receives the style of each later rule with that selector
 * through addStyle. The later rule is then deleted from the sheet. The rule list is edited in
 * place while it is being walked.
 */
package com.dallator.edf.style;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import java.util.HashMap;

/**
 * Merges style rules with duplicate selectors into their first occurrence and removes the duplicates.
 */
public class DuplicateRuleRemover {

    /**
     * Default constructor.
     */
    public DuplicateRuleRemover() {
        super();
    }

    /**
     * Only style rules are keyed or removed. Selectors match by exact string equality, so "a,b"
     * and "b,a" stay separate.
     */
    public void removeDuplicateRules(CSSStyleSheetImpl sheet) {
        HashMap selectorObserver = new HashMap();
        CSSRuleListImpl ruleList = (CSSRuleListImpl) sheet.getCssRules();
        AbstractCSSRule rule0;

        for (int i = 0; i < ruleList.getLength(); i++) {
            rule0 = (AbstractCSSRule) ruleList.getItem(i);
            if (rule0 instanceof CSSStyleRuleImpl) {
                String selector = ((CSSStyleRuleImpl) rule0).getSelectorText();
                if (selectorObserver.containsKey(selector)) {
                    mergeRules(
                            (CSSStyleRuleImpl) selectorObserver.get(selector),
                            (CSSStyleRuleImpl) rule0);
                    // The post-decrement makes the loop's i++ revisit index i, which now holds the
                    // rule that followed the deleted one.
                    ruleList.delete(i--);
                } else {
                    selectorObserver.put(selector, rule0);
                }
            }
        }
    }

    /**
     * Merge rules.
     * 
     * @param targetRule
     *            the target rule
     * @param additionalRule
     *            the additional rule
     */
    private void mergeRules(
            CSSStyleRuleImpl targetRule,
            CSSStyleRuleImpl additionalRule) {
        CSSStyleDeclarationImpl targetStyle = (CSSStyleDeclarationImpl) targetRule
                .getStyle();
        CSSStyleDeclarationImpl addStyle = (CSSStyleDeclarationImpl) additionalRule
                .getStyle();
        targetStyle.addStyle(addStyle);
    }
}
