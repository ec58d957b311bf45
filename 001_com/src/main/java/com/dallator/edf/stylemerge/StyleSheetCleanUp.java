package com.dallator.edf.stylemerge;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import java.util.HashMap;

/**
 * Class <code>StyleSheetCleanUp</code> is used to perform simple clean-up tasks on a {@link CSSStyleSheetImpl}.
 * <p/>
 * Currently the only method implemented is {@link #conditionStyleSheet(CSSStyleSheetImpl)}. This method ensures
 * that the contained {@link CSSStyleRuleImpl}s are not duplicated.
 *
 */
public class StyleSheetCleanUp {

    /**
     * Merges later rules into the first rule with the same selector text, in order, so later
     * properties override earlier ones. Non-style rules are kept and media rules are not searched
     * inside.
     */
    public void conditionStyleSheet(CSSStyleSheetImpl sheet) {

        HashMap<String, AbstractCSSRule> rules = new HashMap<String, AbstractCSSRule>();
        CSSRuleListImpl ruleList = (CSSRuleListImpl) sheet.getCssRules();


        for (int i = 0; i < ruleList.getLength(); i++) {
            AbstractCSSRule rule = (AbstractCSSRule) ruleList.getItem(i);
            if (rule instanceof CSSStyleRuleImpl) {
                String selector = ((CSSStyleRuleImpl) rule).getSelectorText();

                if (rules.containsKey(selector)) {
                    mergeRuleStyles((CSSStyleRuleImpl) rules.get(selector), (CSSStyleRuleImpl) rule);
                    // The index is stepped back because the deletion shifts the next rule into
                    // slot i.
                    ruleList.delete(i);
                    i--;
                } else {
                    rules.put(selector, rule);
                }
            }
        }
    }

    private void mergeRuleStyles(CSSStyleRuleImpl dest, CSSStyleRuleImpl source) {
        ((CSSStyleDeclarationImpl) dest.getStyle()).addStyle((CSSStyleDeclarationImpl) source.getStyle());
    }
}
